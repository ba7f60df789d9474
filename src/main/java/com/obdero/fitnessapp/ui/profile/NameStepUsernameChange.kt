/*
 * Passes each username string to ProfileSetupViewModel.onUsernameChange unchanged.
 */
package com.obdero.fitnessapp.ui.profile

internal class NameStepUsernameChange(private val viewModel: ProfileSetupViewModel) :
    (String) -> Unit {
    override fun invoke(value: String) = viewModel.onUsernameChange(value)
}
