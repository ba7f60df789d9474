package com.obdero.fitnessapp.data

/**
 * What removing an exercise actually did, so the UI can report truthfully.
 */
sealed interface ExerciseRemoval {
    /** No workout referenced the exercise; it was removed outright. */
    data object Deleted : ExerciseRemoval

    /** The exercise sits in workouts; those workouts kept it and it was
     * archived. [workouts] is how many workouts still reference it. */
    data class Archived(val workouts: Int) : ExerciseRemoval
}
