package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap
import com.obdero.fitnessapp.share.ShareBackground
import com.obdero.fitnessapp.share.ShareCardTheme

/** Picks the card background: the blurred photo (when present), else the theme gradient. */
private class BackgroundChooser {
    fun choose(
        theme: ShareCardTheme,
        photo: PickedPhoto?,
        blurred: Pair<SharePreviewViewModel.BlurKey, Bitmap>?,
    ): ShareBackground = if (photo == null) {
        ShareBackground.Gradient(theme)
    } else {
        // Prefer the cached blur for the current photo; fall back to the raw photo while it loads.
        val matches = blurred?.takeIf { it.first.source === photo.bitmap }?.second ?: photo.bitmap
        // The check is by identity (===), so a blur of an earlier photo is never drawn, and the
        // crop always comes from the picked photo.
        ShareBackground.Photo(matches, photo.crop)
    }
}
