package com.obdero.fitnessapp.ui.share

import android.graphics.Bitmap

import com.obdero.fitnessapp.share.ShareCardColours
import com.obdero.fitnessapp.share.ShareCardContent
import com.obdero.fitnessapp.share.ShareCardFormat
import com.obdero.fitnessapp.share.ShareCardRenderer
import com.obdero.fitnessapp.share.ShareCardStyle
import com.obdero.fitnessapp.share.ShareIdentity
import com.obdero.fitnessapp.share.ShareLevel

/** Renders the bitmap for export via [ShareCardRenderer]. */
private fun SharePreviewViewModel.exportBitmap(content: ShareCardContent): Bitmap =
    renderer.render(
        content = content,
        format = format.value,
        background = exportBackground(),
        style = style.value,
        identity = identity.value,
        level = shareLevel.value,
        colours = coloursFor(style.value, colours.value),
    ).bitmap
