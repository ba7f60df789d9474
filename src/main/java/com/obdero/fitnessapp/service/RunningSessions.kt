package com.obdero.fitnessapp.service

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * App-wide coordination of the running session kinds (outdoor and indoor). A flow that wants to
 * start its own run calls [stopAndSave] to flush whichever run is currently in progress.
 * Indoor only registers a saver; it never references the tracking service.
 */
object RunningSessions {

    /** Saves the current indoor run, or null when no indoor run is registered. */
    @Volatile
    var indoorSaver: (suspend () -> Unit)? = null

    /**
     * Flush whatever run is in progress and wait for it to be persisted. Indoor first: its saver
     * is awaited directly, and a failure is ignored. Outdoor's stop is async (requested, then the
     * service finishes on its own), so this waits for [CardioTrackingService.isTracking] to clear,
     * bounded by [SAVE_TIMEOUT_MS].
     */
    suspend fun stopAndSave(context: Context) {
        // A throwing indoor saver is swallowed so the outdoor stop below still runs. The saver
        // stays registered; it is not cleared here.
        indoorSaver?.let { saver -> runCatching { saver() } }
        // No outdoor run, so the service is never started just to deliver STOP.
        if (!CardioTrackingService.isTracking) return
        // startService can throw, for example on background-start limits. If it does, the wait
        // below still runs until the timeout.
        runCatching {
            context.startService(
                Intent(context, CardioTrackingService::class.java)
                    .setAction("com.obdero.fitnessapp.service.action.STOP"),
            )
        }
        // Polls every 100 ms, at most about 150 times. On timeout it returns normally, so the
        // caller carries on even if the outdoor save hasn't finished.
        withTimeoutOrNull(SAVE_TIMEOUT_MS) {
            while (CardioTrackingService.isTracking) delay(100)
        }
    }

    // Upper bound on waiting for the outdoor service to finish saving.
    private const val SAVE_TIMEOUT_MS = 15_000L
}
