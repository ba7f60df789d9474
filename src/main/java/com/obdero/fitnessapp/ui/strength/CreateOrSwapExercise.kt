package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState

import com.obdero.fitnessapp.workout.DraftExercise
import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Exercise
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.Tracking

/** Creates the exercise — either swapping it into the card being replaced, or adding it together
 *  with the exercises picked before creating — and then clears the creating state. */
internal suspend fun createOrSwapExercise(
  viewModel: StrengthWorkoutViewModel,
  name: String,
  muscle: Muscle,
  equipment: Equipment,
  tracking: Tracking,
  swapping: MutableState<DraftExercise?>,
  confirmSwap: MutableState<Pair<DraftExercise, Exercise>?>,
  pickedBeforeCreate: MutableState<List<Exercise>>,
  addingExercise: MutableState<Boolean>,
  creating: MutableState<String?>,
) {
  val card = swapping.value
  if (card != null) {
    // When create returns null, no swap happens and swapping keeps its card, but creating is still
    // cleared below.
    viewModel.exerciseRepository.create(name, muscle, equipment, tracking)?.let {
      swapTo(viewModel, swapping, confirmSwap, card, it)
    }
  } else {
    viewModel.createAndAdd(name, muscle, equipment, tracking, pickedBeforeCreate.value)
    // Only the add path closes the picker; the swap path leaves addingExercise untouched.
    addingExercise.value = false
  }
  creating.value = null
}
