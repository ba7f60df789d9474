package com.obdero.fitnessapp.steps

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.obdero.fitnessapp.FitnessApplication
import kotlinx.coroutines.flow.first

/**
 * Starts or stops [StepCounterService] to match whether the step counter should
 * be running. Running requires all of: the step notification setting is on, a
 * user is signed in, and that user's step tracking status is active.
 *
 * The service is a foreground service, so it is started with
 * [ContextCompat.startForegroundService].
 */
object StepNotification {
    private const val TAG = "StepNotification"

    suspend fun sync(context: Context) {
        // The application must be FitnessApplication, otherwise this cast throws.
        val app = context.applicationContext as FitnessApplication
        val enabled = app.settingsRepository.settings.first().stepNotification
        val intent = Intent(context, StepCounterService::class.java)
        val session = app.signedInSession()
        // A null session never equals ACTIVE, so a signed-out user always ends up in the stop
        // branch.
        if (enabled && session?.dailyStepsRepository?.status() == StepTrackingStatus.ACTIVE) {
            // Android can reject starting a foreground service at this point;
            // log it instead of crashing.
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (exception: Exception) {
                Log.w(TAG, "Deferred starting step notification", exception)
            }
        } else {
            // Stopping a service that is not running does nothing, so this is called without
            // checking first.
            context.stopService(intent)
        }
    }
}
