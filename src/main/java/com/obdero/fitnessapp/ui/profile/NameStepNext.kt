/*
 * A function value with no arguments; each invoke calls ProfileSetupViewModel.next, and the class
 * keeps no state other than the view model.
 */
package com.obdero.fitnessapp.ui.profile

internal class NameStepNext(private val viewModel: ProfileSetupViewModel) : () -> Unit {
    override fun invoke() = viewModel.next()
}
