package com.obdero.fitnessapp.ui.strength

import com.obdero.fitnessapp.workout.DraftExercise

/**
 * Forwards the toggle value to the view model for this card's id.
 */
private class SetAddedWeightAction(
  private val viewModel: StrengthWorkoutViewModel,
  private val ex: DraftExercise,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) = viewModel.setAddedWeight(ex.id, enabled)
}
