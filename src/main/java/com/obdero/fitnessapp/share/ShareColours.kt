/*
 * Computes sRGB relative luminance and the contrast ratio between two luminances, so label colours
 * can be checked against a share card's backdrop.
 */
package com.obdero.fitnessapp.share

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Colour arithmetic on ARGB ints for the share card: relative luminance and contrast ratio. */
object ShareColours {

    /** Relative luminance, 0 (black) to 1 (white). */
    fun luminance(argb: Int): Double {
        fun linear(channel: Int): Double {
            val c = channel / 255.0
            // Undoes the sRGB gamma: channel 128 gives c ≈ 0.502 and about 0.216 linear.
            return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
        }
        // Alpha is ignored. shr 16 and 0xFF takes red, and shr 8 takes green.
        return 0.2126 * linear(argb shr 16 and 0xFF) + 0.7152 * linear(argb shr 8 and 0xFF) +
            0.0722 * linear(argb and 0xFF)
    }

    /** Contrast ratio of two luminances, from 1 (equal) to 21 (black on white). */
    fun contrast(a: Double, b: Double): Double = (max(a, b) + 0.05) / (min(a, b) + 0.05)

    /** The mean luminance of the pixels behind a label. */
    fun backdropLuminance(pixels: IntArray): Double = pixels.sumOf { luminance(it) } / pixels.size

    /**
     * Mid grey 0xFF808080 has a luminance of about 0.216, so it counts as dark.
     */
    fun isDark(argb: Int): Boolean = luminance(argb) < 0.5
}
