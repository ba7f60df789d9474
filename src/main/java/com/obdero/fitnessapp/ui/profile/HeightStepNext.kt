/*
 * A function value with no arguments; each invoke calls ProfileSetupViewModel.next once.
 */
package com.obdero.fitnessapp.ui.profile

internal class HeightStepNext(private val viewModel: ProfileSetupViewModel) : () -> Unit {
    override fun invoke() = viewModel.next()
}
