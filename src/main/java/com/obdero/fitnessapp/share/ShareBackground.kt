package com.obdero.fitnessapp.share

import android.graphics.Bitmap

/** What a share card is drawn on: a theme gradient or a bitmap. */
sealed interface ShareBackground {
    /** Render as [theme]'s gradient. */
    data class Gradient(val theme: ShareCardTheme) : ShareBackground

    /** A bitmap background; [crop] is the frame applied when fitting this bitmap to the canvas. */
    data class Photo(val bitmap: Bitmap, val crop: SharePhoto) : ShareBackground
}
