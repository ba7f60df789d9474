/*
 * Immutable snapshot of exercise screen data; all-default values describe the empty,
 * not-yet-loaded state used before the first emission.
 */
package com.obdero.fitnessapp.ui.strength

import com.obdero.fitnessapp.workout.Exercise
import com.obdero.fitnessapp.workout.ExerciseCatalog

data class MyExercisesState(
    val catalog: ExerciseCatalog = ExerciseCatalog(),
    val active: List<Exercise> = emptyList(),
    val archived: List<Exercise> = emptyList(),
    val usage: Map<String, Int> = emptyMap(),
    val loaded: Boolean = false,
)
