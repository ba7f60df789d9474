package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState

import com.obdero.fitnessapp.workout.Exercise

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class EditCustomExerciseAction(
  private val scope: CoroutineScope,
  private val custom: Exercise,
  private val viewModel: StrengthWorkoutViewModel,
  private val editingUses: MutableState<Int>,
  private val editingExercise: MutableState<Exercise?>,
) : () -> Unit {
  override fun invoke() {
    // The count loads asynchronously, so the editor opens at once and editingUses keeps its old
    // value until the count arrives.
    scope.launch { loadEditingUses(viewModel, custom, editingUses) }
    editingExercise.value = custom
  }
}
