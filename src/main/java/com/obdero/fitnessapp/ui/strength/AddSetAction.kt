package com.obdero.fitnessapp.ui.strength

import com.obdero.fitnessapp.workout.DraftExercise

private class AddSetAction(
  private val viewModel: StrengthWorkoutViewModel,
  private val ex: DraftExercise,
) : () -> Unit {
  /**
   * Adds a set to this card, addressed by its id.
   */
  override fun invoke() {
    viewModel.addSet(ex.id)
  }
}
