package com.obdero.fitnessapp.ui.home

import android.content.Context
import com.obdero.fitnessapp.steps.StepNotification

/** Re-syncs the step notification once the notification permission request returns. */
suspend fun syncStepNotification(context: Context) {
    // Delegates entirely to StepNotification.sync and adds no logic of its own.
    StepNotification.sync(context)
}
