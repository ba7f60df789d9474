/*
 * Passes each full-name string to ProfileSetupViewModel.onFullNameChange unchanged.
 */
package com.obdero.fitnessapp.ui.profile

internal class NameStepFullNameChange(private val viewModel: ProfileSetupViewModel) :
    (String) -> Unit {
    override fun invoke(value: String) = viewModel.onFullNameChange(value)
}
