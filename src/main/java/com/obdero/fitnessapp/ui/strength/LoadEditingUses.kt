/*
 * Suspends until the repository's workoutsUsing count for the custom exercise's id arrives, then
 * writes that count into editingUses.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState

import com.obdero.fitnessapp.workout.Exercise

internal suspend fun loadEditingUses(
  viewModel: StrengthWorkoutViewModel,
  custom: Exercise,
  editingUses: MutableState<Int>,
) {
  editingUses.value = viewModel.exerciseRepository.workoutsUsing(custom.id)
}
