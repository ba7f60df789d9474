package com.obdero.fitnessapp.units

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Height conversions. Height is held in centimetres; feet and inches is only a way of writing a
 * centimetre value down or showing it.
 */
object HeightUnits {

    const val CM_PER_INCH = 2.54
    const val INCHES_PER_FOOT = 12

    /** Accepted height range. */
    const val MIN_FEET = 3
    const val MAX_FEET = 8

    /**
     * Close to, but not equal to, 3 ft (91.44 cm) and 8 ft (243.84 cm).
     */
    const val MIN_CM = 91.0
    const val MAX_CM = 244.0

    /** Countries where height is commonly given in feet and inches. */
    private val FEET_COUNTRIES = setOf("US", "GB", "IN", "CA", "LR", "MM")

    /**
     * Example: 5 ft 10 in is 70 in, 177.8 cm.
     */
    fun feetInchesToCm(feet: Int, inches: Int): Double = (feet * INCHES_PER_FOOT + inches) * CM_PER_INCH

    /** Rounds to whole inches before splitting, so the inches part is always below 12. */
    fun cmToFeetInches(cm: Double): FeetInches {
        // Example: 177 cm is 69.69 in, rounded to 70, giving 5 ft 10 in.
        val totalInches = (cm / CM_PER_INCH).roundToInt()
        return FeetInches(feet = totalInches / INCHES_PER_FOOT, inches = totalInches % INCHES_PER_FOOT)
    }

    /** Feet and inches for countries that use them, centimetres elsewhere. */
    fun defaultUnit(country: String = Locale.getDefault().country): HeightUnit =
        if (country.uppercase(Locale.ROOT) in FEET_COUNTRIES) HeightUnit.FEET_INCHES else HeightUnit.CM

    /** The explicit choice if there is one, otherwise derived from the unit system and country. */
    fun effectiveUnit(
        chosen: HeightUnit?,
        system: UnitSystem,
        country: String = Locale.getDefault().country,
    ): HeightUnit = chosen ?: when (system) {
        // Imperial always means feet and inches; metric still defers to the country, so a metric
        // user in "US" gets feet.
        UnitSystem.IMPERIAL -> HeightUnit.FEET_INCHES
        UnitSystem.METRIC -> defaultUnit(country)
    }

    /** Formats a height in the given unit. */
    fun format(cm: Double, unit: HeightUnit): String = when (unit) {
        HeightUnit.FEET_INCHES -> cmToFeetInches(cm).let { "${it.feet} ft ${it.inches} in" }
        // Centimetres are shown as a whole number.
        HeightUnit.CM -> "${Units.count(cm.roundToInt())} cm"
    }
}

/** A height written as whole feet and inches (inches 0..11). */
data class FeetInches(val feet: Int, val inches: Int)
