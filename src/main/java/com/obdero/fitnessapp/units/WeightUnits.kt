package com.obdero.fitnessapp.units

import java.util.Locale

/**
 * Canonical bodyweight is kilograms. Pounds are entry/display conveniences only.
 */
object WeightUnits {
    /**
     * This matches Units.KG_PER_LB, so both conversion paths agree.
     */
    const val KG_PER_LB = 0.45359237

    /**
     * This is the inclusive range WeightDraft.isValid enforces, and WeightDraft's kg error text
     * repeats it.
     */
    const val MIN_KG = 20.0
    const val MAX_KG = 350.0

    fun lbToKg(lb: Double): Double = lb * KG_PER_LB

    fun kgToLb(kg: Double): Double = kg / KG_PER_LB

    /** Countries that write weight in pounds. */
    private val POUND_COUNTRIES = setOf("US", "LR", "MM")

    /**
     * The country code is compared case-insensitively, and an empty or unknown code means
     * kilograms.
     */
    fun defaultUnit(country: String = Locale.getDefault().country): WeightUnit =
        if (country.uppercase(Locale.ROOT) in POUND_COUNTRIES) WeightUnit.LB else WeightUnit.KG

    /**
     * An explicit choice wins; otherwise the imperial system means pounds and
     * the metric system falls back to the country default.
     * Stored weights remain kilograms, so toggling involves no data migration.
     */
    fun effectiveUnit(
        chosen: WeightUnit?,
        system: UnitSystem,
        country: String = Locale.getDefault().country
    ): WeightUnit = chosen ?: if (system == UnitSystem.IMPERIAL) WeightUnit.LB else defaultUnit(country)
}
