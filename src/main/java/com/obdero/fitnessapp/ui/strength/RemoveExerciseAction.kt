package com.obdero.fitnessapp.ui.strength

import androidx.compose.material3.SnackbarHostState
import com.obdero.fitnessapp.data.ExerciseRemoval
import com.obdero.fitnessapp.data.ExerciseRepository
import com.obdero.fitnessapp.workout.Exercise

private class RemoveExerciseAction(
    private val repository: ExerciseRepository,
    private val ex: Exercise,
    private val snackbar: SnackbarHostState,
) {
    suspend operator fun invoke() {
        // The repository picks delete or archive; showSnackbar suspends until the message is
        // dismissed.
        when (val result = repository.remove(ex.id)) {
            is ExerciseRemoval.Deleted -> snackbar.showSnackbar("${ex.name} deleted")
            is ExerciseRemoval.Archived -> snackbar.showSnackbar(
                when (result.workouts) {
                    // Zero past workouts means only templates reference it; 3 gives "Your 3 past
                    // workouts".
                    0 -> "Removed from your list. Your templates keep it."
                    1 -> "Removed from your list. Your past workout keeps it."
                    else -> "Removed from your list. Your ${result.workouts} past workouts keep it."
                },
            )
        }
    }
}
