/*
 * Reasons a proposed exercise name is rejected, each with a ready-to-show message; the two clash
 * cases hold the conflicting Exercise and repeat its name.
 */
package com.obdero.fitnessapp.data

import com.obdero.fitnessapp.workout.Exercise

sealed interface ExerciseNameProblem {
    val message: String
    data object TooShort : ExerciseNameProblem {
        override val message = "Use at least 2 characters"
    }
    data object TooLong : ExerciseNameProblem {
        override val message = "Use at most 40 characters"
    }
    data class BuiltIn(val exercise: Exercise) : ExerciseNameProblem {
        override val message = "You already have an exercise called ${exercise.name}."
    }
    data class Taken(val exercise: Exercise) : ExerciseNameProblem {
        /**
         * An archived clash also tells the user to restore it in My exercises.
         */
        override val message = if (exercise.archived)
            "You already have an exercise called ${exercise.name} (archived: restore it in My exercises)."
        else
            "You already have an exercise called ${exercise.name}."
    }
}
