/*
 * Callback object that forwards each no-argument invocation to viewModel.save().
 */
package com.obdero.fitnessapp.ui.profile

internal class ProfileDetailsSave(
    private val viewModel: ProfileDetailsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
