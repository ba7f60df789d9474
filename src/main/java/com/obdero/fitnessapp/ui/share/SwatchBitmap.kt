package com.obdero.fitnessapp.ui.share

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.obdero.fitnessapp.share.ShareCardTheme
import com.obdero.fitnessapp.share.ShareGradientPainter

/**
 * Paints the theme's gradient swatch at [sizePx] and returns it as an image bitmap.
 */
internal fun swatchBitmap(theme: ShareCardTheme, sizePx: Int): ImageBitmap =
  ShareGradientPainter.swatch(spec = theme.spec, size = sizePx).asImageBitmap()
