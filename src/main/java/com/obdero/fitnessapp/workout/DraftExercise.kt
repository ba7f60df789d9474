package com.obdero.fitnessapp.workout

import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units

/**
 * A roster entry as configured for the session in progress.
 *
 * [addedWeight] shows an optional weight field on an exercise whose tracking mode has none.
 */
data class DraftExercise(
    val id: Long,
    val exerciseId: String?,
    val name: String,
    val tracking: Tracking,
    val sets: List<DraftSetRow>,
    /** Library metadata; may be null. */
    val muscle: Muscle? = null,
    val equipment: Equipment? = null,
    val isCustom: Boolean = false,
    val addedWeight: Boolean = false,
) {
    /**
     * Added weight puts a weight field on any other tracking mode; reps show for every mode except
     * TIME.
     */
    val showsWeight: Boolean get() = tracking == Tracking.WEIGHT_REPS || addedWeight
    val showsReps: Boolean get() = tracking != Tracking.TIME
    val showsTime: Boolean get() = tracking == Tracking.TIME

    /** Muscle · equipment when both are known, otherwise the group inferred from the name. */
    val caption: String
        get() = if (muscle != null && equipment != null) "${muscle.label} · ${equipment.label}"
        else MuscleGroups.of(name).orEmpty()

    /** Blank = every shown field is empty. */
    fun isBlank(row: DraftSetRow): Boolean =
        (!showsWeight || row.weight.isBlank()) &&
            (!showsReps || row.reps.isBlank()) &&
            (!showsTime || row.time.isBlank())

    /**
     * Non-numeric text or a count outside 1..1000 gives null, which makes a non-blank row a reps
     * error.
     */
    fun repsValue(row: DraftSetRow): Int? =
        row.reps.trim().toIntOrNull()?.takeIf { it in 1..1000 }

    fun timeValue(row: DraftSetRow): Int? = TimeEntry.seconds(row.time)

    /**
     * Errors are flagged only on non-blank rows, so an untouched empty row shows none.
     */
    fun weightError(row: DraftSetRow): Boolean =
        showsWeight && !isBlank(row) && parseWeight(row.weight) is WeightInput.Invalid

    fun repsError(row: DraftSetRow): Boolean = showsReps && !isBlank(row) && repsValue(row) == null

    fun timeError(row: DraftSetRow): Boolean = showsTime && !isBlank(row) && timeValue(row) == null

    /** A set is complete when it is not blank and no shown field is invalid. */
    fun isComplete(row: DraftSetRow): Boolean =
        !isBlank(row) &&
            (!showsWeight || parseWeight(row.weight) != WeightInput.Invalid) &&
            (!showsReps || repsValue(row) != null) &&
            (!showsTime || timeValue(row) != null)

    /**
     * Weight in kg to store on the set: the entered load (0 when none) for weight_reps, the
     * entered load for added-weight tracking, otherwise null.
     */
    fun weightKg(row: DraftSetRow, units: UnitSystem): Double? {
        val input = parseWeight(row.weight)
        val typed = (input as? WeightInput.Value)?.value
        return when {
            // A blank or unparsable weight stores 0 kg here; added-weight tracking stores null
            // instead.
            tracking == Tracking.WEIGHT_REPS -> Units.kgFromInput(typed ?: 0.0, units)
            addedWeight -> typed?.let { Units.kgFromInput(it, units) }
            else -> null
        }
    }
}
