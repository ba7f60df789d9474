package com.obdero.fitnessapp.share

import android.graphics.Bitmap
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Contrast of the text and accent colours against the background pixels
 * under the areas they sit in; below 3 counts as hard to read.
 */
object ShareReadability {

    data class Result(val text: Double, val accent: Double) {
        val hardToRead: Boolean get() = text < 3 || accent < 3
    }

    fun check(
        background: Bitmap,
        scale: Float,
        statsArea: Box?,
        heroArea: Box?,
        text: Int,
        accent: Int,
    ): Result = Result(
        text = checkRatio(background, scale, statsArea, text),
        accent = checkRatio(background, scale, heroArea, accent),
    )

    // No area or no pixels counts as the maximum contrast ratio.
    private fun checkRatio(background: Bitmap, scale: Float, area: Box?, colour: Int): Double {
        if (area == null) return 21.0
        val pixels = pixels(background, area, scale).takeIf { it.isNotEmpty() } ?: return 21.0
        val label = ShareColours.luminance(colour)
        return ShareColours.contrast(label, ShareColours.backdropLuminance(pixels))
    }

    /**
     * The pixels under [area], scaled into [bitmap] and clamped to its bounds,
     * always at least one pixel on each axis.
     */
    fun pixels(bitmap: Bitmap, area: Box, scale: Float): IntArray {
        val left = floor(area.left * scale).toInt().coerceIn(0, bitmap.width - 1)
        val top = floor(area.top * scale).toInt().coerceIn(0, bitmap.height - 1)
        // Rounded and kept at least one past left/top, so an empty or off-bitmap area still reads
        // one pixel. For example, left 10.2 and right 10.3 at scale 1 read column 10 only.
        val right = (area.right * scale).roundToInt().coerceIn(left + 1, bitmap.width)
        val bottom = (area.bottom * scale).roundToInt().coerceIn(top + 1, bitmap.height)
        val pixels = IntArray((right - left) * (bottom - top))
        // A stride equal to the row width packs rows densely into the array.
        bitmap.getPixels(pixels, 0, right - left, left, top, right - left, bottom - top)
        return pixels
    }
}
