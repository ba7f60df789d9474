package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState
import com.obdero.fitnessapp.data.ExerciseRepository
import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.Tracking

private class CreateExerciseAction(
    private val repository: ExerciseRepository,
    private val name: String,
    private val muscle: Muscle,
    private val equipment: Equipment,
    private val tracking: Tracking,
    private val creatingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        repository.create(name, muscle, equipment, tracking)
        // Cleared only after create returns; if create throws, creatingState stays true.
        creatingState.value = false
    }
}
