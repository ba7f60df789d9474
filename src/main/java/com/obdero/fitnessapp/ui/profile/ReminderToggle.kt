/*
 * Adapts a Boolean switch callback to setReminders. The context, notification launcher and view
 * model are fixed at construction, so only the enabled value changes from call to call.
 */
package com.obdero.fitnessapp.ui.profile

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ReminderToggle(
    private val context: Context,
    private val notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val viewModel: ProfileDetailsViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        setReminders(
            context,
            notificationLauncher,
            viewModel,
            enabled,
        )
    }
}
