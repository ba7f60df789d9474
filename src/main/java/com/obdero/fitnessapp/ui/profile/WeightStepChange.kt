/*
 * Adapts ProfileSetupViewModel.onWeightChange into a function value that takes a WeightDraft.
 */
package com.obdero.fitnessapp.ui.profile

import com.obdero.fitnessapp.units.WeightDraft

internal class WeightStepChange(private val viewModel: ProfileSetupViewModel) : (WeightDraft) -> Unit {
    override fun invoke(value: WeightDraft) = viewModel.onWeightChange(value)
}
