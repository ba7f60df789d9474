/*
 * Adapts ProfileSetupViewModel.onHeightChange into a function value that takes a HeightDraft.
 */
package com.obdero.fitnessapp.ui.profile

import com.obdero.fitnessapp.units.HeightDraft

internal class HeightStepChange(private val viewModel: ProfileSetupViewModel) : (HeightDraft) -> Unit {
    override fun invoke(value: HeightDraft) = viewModel.onHeightChange(value)
}
