package com.obdero.fitnessapp.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import com.obdero.fitnessapp.FitnessApplication

/**
 * Adds one glass (the user's default size) of water when the quick-add button is
 * tapped. Logging goes through the normal
 * [com.obdero.fitnessapp.data.HydrationRepository], then the widget is refreshed
 * via [WidgetUpdater]. Does nothing when no user is signed in.
 */
class AddGlassAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val app = context.applicationContext as FitnessApplication
        // With no signed-in session the tap does nothing: no water is logged and the widget is not
        // refreshed.
        val repository = app.signedInSession()?.hydrationRepository ?: return
        // Glass size is read at tap time, so a changed setting applies to the next tap.
        val glass = app.settingsRepository.current().glassSizeMl
        repository.logWater(glass)
        // Refresh the widget right away so the new total shows immediately.
        WidgetUpdater.updateNow(context)
    }
}
