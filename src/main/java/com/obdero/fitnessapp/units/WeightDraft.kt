package com.obdero.fitnessapp.units

import kotlin.math.roundToInt

/**
 * A weight being typed into or edited in a display unit. Converts only at the
 * boundary where the value becomes canonical kilograms.
 */
data class WeightDraft(
    val unit: WeightUnit,
    val text: String = ""
) {
    val isEmpty: Boolean get() = text.isEmpty()

    /**
     * This is null whenever the text doesn't parse as a number.
     */
    val weightKg: Double?
        get() = text.toDoubleOrNull()?.let { if (unit == WeightUnit.KG) it else WeightUnits.lbToKg(it) }

    /**
     * Bounds are checked in kg and are inclusive, so a pound draft gets the same range.
     */
    val isValid: Boolean
        get() = weightKg?.let { it in WeightUnits.MIN_KG..WeightUnits.MAX_KG } == true

    /**
     * An empty draft shows no error. The kg text repeats MIN_KG and MAX_KG and must track them.
     * The pound bounds round to 44 and 772.
     */
    val error: String?
        get() = if (isEmpty || isValid) null
        else if (unit == WeightUnit.KG) "Enter a weight between 20 and 350 kg"
        else "Enter a weight between ${WeightUnits.kgToLb(WeightUnits.MIN_KG).roundToInt()} and " +
            "${WeightUnits.kgToLb(WeightUnits.MAX_KG).roundToInt()} lb"

    /** Shows the equivalent in the other unit. */
    val hint: String?
        get() {
            val kg = weightKg ?: return null
            if (kg <= 0) return null
            return when (unit) {
                // For example, 80 kg gives "= 176 lb".
                WeightUnit.KG -> "= ${Units.count(WeightUnits.kgToLb(kg).roundToInt())} lb"
                WeightUnit.LB -> "= ${Units.decimal(kg, 1)} kg"
            }
        }

    /** Accept what the device keyboard sends; both decimal separators. */
    fun withText(value: String): WeightDraft = copy(text = decimalInput(value, 3))

    /** Re-express the value in another unit rather than discarding it. */
    fun switchTo(to: WeightUnit): WeightDraft {
        if (to == unit) return this
        // Unparseable text is kept unchanged and only the unit flips.
        val kg = weightKg ?: return copy(unit = to)
        return of(kg, to)
    }

    companion object {
        fun of(kg: Double?, unit: WeightUnit): WeightDraft {
            // A null or non-positive weight yields an empty draft.
            if (kg == null || kg <= 0) return WeightDraft(unit)
            val shown = if (unit == WeightUnit.KG) kg else WeightUnits.kgToLb(kg)
            return WeightDraft(unit, plain(shown))
        }
    }
}
