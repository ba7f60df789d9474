/*
 * Callback object that forwards each no-argument invocation to viewModel.syncNow().
 */
package com.obdero.fitnessapp.ui.profile

internal class ProfileSyncNow(
    private val viewModel: ProfileViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.syncNow()
    }
}
