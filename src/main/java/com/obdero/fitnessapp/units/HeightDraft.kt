package com.obdero.fitnessapp.units

import com.obdero.fitnessapp.units.HeightUnits.INCHES_PER_FOOT
import com.obdero.fitnessapp.units.HeightUnits.MAX_CM
import com.obdero.fitnessapp.units.HeightUnits.MAX_FEET
import com.obdero.fitnessapp.units.HeightUnits.MIN_CM
import com.obdero.fitnessapp.units.HeightUnits.MIN_FEET
import com.obdero.fitnessapp.units.HeightUnits.cmToFeetInches
import com.obdero.fitnessapp.units.HeightUnits.feetInchesToCm

/**
 * The in-progress value of the onboarding height field.
 *
 * The text is kept in the unit the user is typing in and is only converted when switching to
 * the other unit. A blank side is distinguishable from a typed zero.
 */
data class HeightDraft(
    val unit: HeightUnit,
    val feet: String = "",
    val inches: String = "",
    val cm: String = "",
) {

    /** The drafted height, or null when the field is left empty. */
    val heightCm: Double?
        get() = when (unit) {
            // One readable side is enough: the other counts as 0, so "5" with blank inches reads
            // as 5 ft 0 in.
            HeightUnit.FEET_INCHES -> {
                val ft = feet.toIntOrNull()
                val inch = inches.toIntOrNull()
                if (ft == null && inch == null) {
                    null
                } else {
                    feetInchesToCm(ft ?: 0, inch ?: 0)
                }
            }

            HeightUnit.CM -> cm.toDoubleOrNull()
        }

    /** Nothing has been typed. */
    val isEmpty: Boolean
        get() = when (unit) {
            HeightUnit.FEET_INCHES -> feet.isEmpty() && inches.isEmpty()
            HeightUnit.CM -> cm.isEmpty()
        }

    /** The typed value makes a height within the accepted range. */
    val isValid: Boolean
        get() {
            val value = heightCm ?: return false          // empty, or not a number
            return when (unit) {
                // Feet bounds are whole feet, 91.44..243.84 cm, slightly narrower than the
                // centimetre range, so 8 ft 1 in fails.
                HeightUnit.FEET_INCHES -> value in feetInchesToCm(MIN_FEET, 0)..feetInchesToCm(MAX_FEET, 0)
                HeightUnit.CM -> value in MIN_CM..MAX_CM
            }
        }

    /** Why the typed value cannot be saved, or null when it can or when the field is empty. */
    val error: String?
        get() {
            // An empty field never shows an error; only typed, unreadable or out-of-range text
            // does.
            if (isEmpty || isValid) return null
            return if (unit == HeightUnit.FEET_INCHES) {
                "Enter a height between $MIN_FEET ft and $MAX_FEET ft"
            } else {
                "Enter a height between 91 and 244 cm"
            }
        }

    /** The same height read in the other unit. */
    val hint: String?
        get() {
            val value = heightCm ?: return null
            // A typed zero gives no hint in the other unit.
            if (value <= 0.0) return null
            return when (unit) {
                HeightUnit.FEET_INCHES -> "= ${Units.decimal(value, 1)} cm"
                HeightUnit.CM -> "= ${HeightUnits.format(value, HeightUnit.FEET_INCHES)}"
            }
        }

    /**
     * Feet take a single digit.
     */
    fun withFeet(text: String): HeightDraft = copy(feet = text.filter(Char::isDigit).take(1))

    /**
     * Inches of 12 or more carry into feet: typing 13 adds 1 ft to the feet and leaves 1 in.
     */
    fun withInches(text: String): HeightDraft {
        val digits = text.filter(Char::isDigit).take(2)
        // Blank inches are kept as typed so the field can be cleared.
        val typed = digits.toIntOrNull() ?: return copy(inches = digits)
        if (typed < INCHES_PER_FOOT) return copy(inches = digits)

        // Two digits carry at most 8 ft: with "5" ft, typing 14 in gives 6 ft 2 in.
        val carriedFeet = (feet.toIntOrNull() ?: 0) + typed / INCHES_PER_FOOT
        return copy(feet = carriedFeet.toString(), inches = (typed % INCHES_PER_FOOT).toString())
    }

    fun withCm(text: String): HeightDraft = copy(cm = decimalInput(text, 3))

    /** The same height in the other unit; keeps the fields when no height can be read. */
    fun switchTo(to: HeightUnit): HeightDraft {
        // Same unit: the draft is returned unchanged, text included.
        if (to == unit) return this
        val value = heightCm
        // Converting rebuilds the text from the centimetre value, so switching back may round: 180
        // cm becomes 5 ft 11 in, then 180.34 cm.
        return if (value != null) of(value, to) else copy(unit = to)
    }

    companion object {
        fun of(cm: Double?, unit: HeightUnit): HeightDraft {
            // Null, zero or negative heights start a blank draft in the requested unit.
            if (cm == null || cm <= 0.0) return HeightDraft(unit)
            return when (unit) {
                HeightUnit.FEET_INCHES -> {
                    val feetInches = cmToFeetInches(cm)
                    HeightDraft(unit = unit, feet = feetInches.feet.toString(), inches = feetInches.inches.toString())
                }

                HeightUnit.CM -> HeightDraft(unit = unit, cm = plain(cm))
            }
        }
    }
}
