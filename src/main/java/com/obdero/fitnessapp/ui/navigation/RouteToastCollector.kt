package com.obdero.fitnessapp.ui.navigation

import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast

import androidx.compose.runtime.State

import com.obdero.fitnessapp.FitnessApplication

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each emitted text as a toast with a haptic tick, but only while the current route is
 * the home screen or the friends screen; on any other route the text is dropped.
 */
private class RouteToastCollector(
    private val app: FitnessApplication,
    private val view: View,
    private val routeNow: State<String>,
) : FlowCollector<String> {
    override suspend fun emit(text: String) {
        // The route is read at emit time, so text arriving on another screen is dropped, not
        // queued for later.
        if (routeNow.value !in setOf("home", "friends")) return
        Toast.makeText(app, text, Toast.LENGTH_SHORT).show()
        // The haptic tick fires only for texts that passed the route check.
        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
    }
}
