/*
 * Recolours ARGB values by hue rotation alone, keeping saturation and lightness.
 */
package com.obdero.fitnessapp.levels

import androidx.core.graphics.ColorUtils

/**
 * Shifts a shade of the design's orange ([SvgDoc.DESIGN_ORANGE]) to the same place around the
 * user's accent: the hue turns by the angle from the design orange to the accent, saturation and
 * lightness stay. Colours are ARGB values as Longs.
 */
object AccentTint {
    fun tint(argb: Long, accentArgb: Long): Long {
        val hsl = hsl(argb)
        // Adding 360 before taking % keeps the hue non-negative: hue 10, accent 0 and orange 30
        // give 340.
        hsl[0] = (hsl[0] + hsl(accentArgb)[0] - hsl(SvgDoc.DESIGN_ORANGE)[0] + 360f) % 360f
        // The mask drops sign extension, so opaque colours stay positive Longs.
        return ColorUtils.HSLToColor(hsl).toLong() and 0xFFFFFFFFL
    }

    private fun hsl(argb: Long) = FloatArray(3).also { ColorUtils.colorToHSL(argb.toInt(), it) }
}
