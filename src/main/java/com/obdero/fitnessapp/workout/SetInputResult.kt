package com.obdero.fitnessapp.workout

/** Result of reading the workout input form. */
sealed interface SetInputResult {
    /**
     * Carries no detail of which field failed.
     */
    data object Invalid : SetInputResult
    data class Valid(val exerciseName: String, val weight: Double, val reps: Int) : SetInputResult
}
