package com.obdero.fitnessapp.workout

/**
 * One exercise's entries within a session or day, with the name to show for them.
 */
data class ExerciseGroup<T>(
    val exerciseName: String,
    val sets: List<T>,
)
