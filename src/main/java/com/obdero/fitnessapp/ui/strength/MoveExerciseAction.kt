package com.obdero.fitnessapp.ui.strength

import com.obdero.fitnessapp.workout.DraftExercise

private class MoveExerciseAction(
  private val viewModel: StrengthWorkoutViewModel,
  private val ex: DraftExercise,
) : (Int) -> Unit {
  /**
   * The offset is passed through unchanged, and its range is not checked here.
   */
  override fun invoke(offset: Int) {
    viewModel.move(ex.id, offset)
  }
}
