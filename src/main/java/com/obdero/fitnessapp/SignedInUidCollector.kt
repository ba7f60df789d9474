/*
 * Reacts to each uid emitted on sign-in or sign-out. It first asks the application for its
 * signed-in session. For a uid it then schedules background work and starts device-session
 * listening, and for null it stops listening. On every emission it ends by refreshing the step
 * notification and the widget.
 */
package com.obdero.fitnessapp

import com.obdero.fitnessapp.steps.StepNotification
import com.obdero.fitnessapp.widget.WidgetUpdater

import kotlinx.coroutines.flow.FlowCollector

internal class SignedInUidCollector(private val application: FitnessApplication) : FlowCollector<String?> {
    override suspend fun emit(uid: String?) {
        application.signedInSession()

        // A null uid means signed out, so background work is scheduled only for signed-in users.
        if (uid != null) {
            application.scheduleBackgroundWork()
            // Device sessions are only listened to while the app is in the foreground.
            if (application.appInForeground()) application.deviceSessions.startListening(uid)
        } else {
            application.deviceSessions.stopListening()
        }
        // The notification and widget refresh on every emission, whether signed in or out.
        StepNotification.sync(application)
        WidgetUpdater.requestUpdate(application)
    }
}
