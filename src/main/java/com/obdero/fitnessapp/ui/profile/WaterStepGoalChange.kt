/*
 * Passes the water-goal text, still a String, to ProfileSetupViewModel.onWaterGoalChange.
 */
package com.obdero.fitnessapp.ui.profile

internal class WaterStepGoalChange(private val viewModel: ProfileSetupViewModel) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onWaterGoalChange(value)
}
