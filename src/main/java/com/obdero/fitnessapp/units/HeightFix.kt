package com.obdero.fitnessapp.units

import com.obdero.fitnessapp.units.HeightUnits.INCHES_PER_FOOT
import com.obdero.fitnessapp.units.HeightUnits.MIN_CM
import java.math.BigDecimal

/**
 * Checks a saved height below the centimetre minimum, which may be feet and inches typed into a
 * centimetre field, e.g. "6.5" for 6 ft 5 in.
 */
sealed interface HeightFix {

    data class LooksLikeFeet(
        val savedCm: Double,
        val feet: Int,
        val inches: Int,
    ) : HeightFix {
        val savedText: String get() = plain(savedCm)
    }

    /** The value cannot be read as feet and inches, so it has to be entered again. */
    data object ReEnter : HeightFix

    companion object {

        /** The band a feet-and-inches entry lands in once read as centimetres. */
        private const val FEET_LIKE_MIN = 3.0
        private const val FEET_LIKE_MAX = 8.5

        /** Null when the height is at least the centimetre minimum. */
        fun check(heightCm: Double): HeightFix? {
            if (heightCm >= MIN_CM) return null

            if (heightCm in FEET_LIKE_MIN..FEET_LIKE_MAX) {
                // Going through the decimal text keeps the typed digits, so 5.11 splits into 5 and
                // 11. A typed 6.10 arrives as 6.1 and reads as 1 in.
                val text = BigDecimal(heightCm.toString()).stripTrailingZeros().toPlainString()
                val feet = text.substringBefore('.').toIntOrNull()
                // No decimal point means whole feet, 0 in.
                val inches = if ('.' in text) text.substringAfter('.').toIntOrNull() else 0

                // Inches must be below 12, and the feet reading must itself be in range: 8.5 is 8
                // ft 5 in, too tall, so it falls to ReEnter.
                if (feet != null && inches != null && inches in 0 until INCHES_PER_FOOT &&
                    HeightDraft(HeightUnit.FEET_INCHES, feet = feet.toString(), inches = inches.toString()).isValid
                ) {
                    return LooksLikeFeet(savedCm = heightCm, feet = feet, inches = inches)
                }
            }

            // Below the minimum and outside the band, or not a valid feet reading.
            return ReEnter
        }
    }
}
