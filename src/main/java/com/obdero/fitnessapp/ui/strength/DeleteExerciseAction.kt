package com.obdero.fitnessapp.ui.strength

import com.obdero.fitnessapp.workout.DraftExercise

private class DeleteExerciseAction(
  private val viewModel: StrengthWorkoutViewModel,
  private val ex: DraftExercise,
) : () -> Unit {
  /**
   * Deletes by id at once, with no confirmation step in this callback.
   */
  override fun invoke() {
    viewModel.deleteExercise(ex.id)
  }
}
