/*
 * Forwards the new name, muscle, equipment and tracking under the unchanged id of ex to the view
 * model's editExercise.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState

import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Exercise
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.Tracking

/** Saves the edited exercise and then clears the editing state. */
internal suspend fun saveEditedExercise(
  viewModel: StrengthWorkoutViewModel,
  ex: Exercise,
  name: String,
  muscle: Muscle,
  equipment: Equipment,
  tracking: Tracking,
  editingExercise: MutableState<Exercise?>,
) {
  viewModel.editExercise(ex.id, name, muscle, equipment, tracking)
  // Cleared only after editExercise returns; if that call throws, editingExercise keeps its value.
  editingExercise.value = null
}
