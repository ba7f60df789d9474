package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap
import com.obdero.fitnessapp.share.ShareCardFormat

/** Picks the (photo bitmap, blur, format) trigger out of the UI state. */
private class BlurInputMapper {
    /**
     * A missing photo maps to a null bitmap, which makes BlurUpdater clear the blur.
     */
    fun map(
        photo: PickedPhoto?,
        value: Int,
        format: ShareCardFormat,
    ): Triple<Bitmap?, Int, ShareCardFormat> = Triple(photo?.bitmap, value, format)
}
