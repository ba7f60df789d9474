package com.obdero.fitnessapp.workout

import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units

/** Formats logged sets as compact text like "8 @ 60 kg" or "1:00". */
object SetFormat {

    /** One set — "1:00" for a timed set; "8" for a reps set, or "8 @ 60 kg" with a weight. */
    fun set(set: ExerciseSet, units: UnitSystem): String {
        // A null or zero weight is left out, so a bodyweight set reads just "8".
        val weightLabel = set.weight?.takeIf { it > 0.0 }?.let { "${Units.weightValue(it, units)} ${Units.weightUnit(units)}" }
        // A timed set reads as its duration; otherwise as its rep count.
        val repsLabel = set.durationSec?.let { TimeEntry.format(it) } ?: set.reps.toString()
        return if (weightLabel != null) "$repsLabel @ $weightLabel" else repsLabel
    }

    /**
     * A compact "3 × 1:00" / "3 × 8" when every set is identical, otherwise comma-listed
     * per-set labels (which vary in reps, weight, or duration) so nothing is hidden on a pyramid.
     */
    fun sets(sets: List<ExerciseSet>, units: UnitSystem): String {
        if (sets.isEmpty()) return ""
        val labels = sets.map { set(it, units) }
        // Compares the formatted labels, e.g. three "8 @ 60 kg" sets give "3 × 8 @ 60 kg".
        return if (labels.distinct().size == 1) "${sets.size} × ${labels.first()}"
        else labels.joinToString(", ")
    }
}
