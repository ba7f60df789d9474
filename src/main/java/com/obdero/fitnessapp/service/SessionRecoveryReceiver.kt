/*
 * Ends an interrupted cardio session from its notification, in the background. onReceive ignores
 * other actions and holds the broadcast open with goAsync. It then looks up the signed-in cardio
 * repository on an IO coroutine, ends the session with what was recorded, and hands the result to
 * CardioTrackingState.finishSession.
 */
package com.obdero.fitnessapp.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.obdero.fitnessapp.FitnessApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * "End Session" on the interrupted-session notification: the session is ended with what was
 * recorded ([CardioSessionRecovery.endInterruptedSession]), without opening the app. Skipped while
 * signed out.
 */
class SessionRecoveryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != CardioSessionRecovery.ACTION_END_INTERRUPTED) return
        val app = context.applicationContext as FitnessApplication
        // Keeps the broadcast alive until the session is saved.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val repository = app.signedInSession()?.cardioRepository ?: return@launch
                CardioTrackingState.finishSession(CardioSessionRecovery.endInterruptedSession(app, repository))
            } finally {
                // Runs in every case, including the signed-out early return and a thrown error, so
                // the held broadcast is always released.
                pending.finish()
            }
        }
    }
}
