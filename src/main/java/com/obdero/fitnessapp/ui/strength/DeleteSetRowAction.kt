package com.obdero.fitnessapp.ui.strength

import androidx.compose.material3.SnackbarHostState

import com.obdero.fitnessapp.workout.DraftExercise
import com.obdero.fitnessapp.workout.DraftSetRow

import kotlinx.coroutines.CoroutineScope

/**
 * Binds one exercise card so the callback needs only the row, and deletion goes through deleteSet.
 */
private class DeleteSetRowAction(
  private val ex: DraftExercise,
  private val viewModel: StrengthWorkoutViewModel,
  private val scope: CoroutineScope,
  private val snackbar: SnackbarHostState,
) : (DraftSetRow) -> Unit {
  override fun invoke(row: DraftSetRow) = deleteSet(viewModel, scope, snackbar, ex, row)
}
