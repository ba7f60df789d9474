package com.obdero.fitnessapp.ui.strength

/**
 * Callback that saves the workout through the view model on each call.
 */
private class SaveStrengthWorkoutAction(private val viewModel: StrengthWorkoutViewModel) : () -> Unit {
  override fun invoke() = viewModel.save()
}
