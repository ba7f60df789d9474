package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState
import com.obdero.fitnessapp.data.ExerciseRepository
import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Exercise
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.Tracking

private class UpdateExerciseAction(
    private val repository: ExerciseRepository,
    private val ex: Exercise,
    private val name: String,
    private val muscle: Muscle,
    private val equipment: Equipment,
    private val tracking: Tracking,
    private val editingState: MutableState<Exercise?>,
) {
    suspend operator fun invoke() {
        // Only ex.id comes from ex; every new value comes from the other fields.
        repository.update(ex.id, name, muscle, equipment, tracking)
        // Cleared only after update returns.
        editingState.value = null
    }
}
