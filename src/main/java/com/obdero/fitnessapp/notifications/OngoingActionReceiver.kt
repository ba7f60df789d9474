package com.obdero.fitnessapp.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.session.SessionControls

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Handles the actions on the live-session card:
 *
 *  - [ACTION_ADD_WATER]: logs a glass straight from the shade, then asks the
 *    daily card to refresh. Skipped while signed out.
 *  - [ACTION_INDOOR]: forwards an indoor session command to [SessionControls].
 *  - [ACTION_DISMISSED]: when the card is swiped away, it is restored after
 *    a short delay.
 */
class OngoingActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_ADD_WATER -> {
                val app = context.applicationContext as FitnessApplication
                // Keeps the broadcast alive after onReceive returns; finish() must run once, so it
                // sits in finally.
                val pending = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        // return@launch still runs the finally block, so the broadcast is finished
                        // when signed out.
                        if (app.signedInSession() == null) return@launch
                        // Glass size comes from the user's settings.
                        val glass = app.settingsRepository.settings.first().glassSizeMl
                        app.hydrationRepository.logWater(glass)
                        // trySend never suspends; a refresh that cannot be queued is dropped
                        // rather than holding up the broadcast.
                        OngoingNotification.refreshDaily.trySend(Unit)
                    } finally {
                        pending.finish()
                    }
                }
            }

            ACTION_INDOOR -> {
                // A missing or unknown command name is ignored instead of letting valueOf throw.
                val command = intent.getStringExtra(EXTRA_COMMAND)
                    ?.let { raw -> runCatching { SessionControls.Command.valueOf(raw) }.getOrNull() }
                    ?: return
                SessionControls.sendIndoor(command)
            }

            ACTION_DISMISSED -> {
                // goAsync only extends a broadcast for a limited time, so the delay must stay
                // short.
                val pending = goAsync()
                // Restore the card after a short delay, on the main thread.
                Handler(Looper.getMainLooper()).postDelayed(
                    { try { OngoingNotification.restore(context.applicationContext) } finally { pending.finish() } },
                    RESTORE_DELAY_MS,
                )
            }
        }
    }

    companion object {
        private const val ACTION_ADD_WATER = "com.obdero.fitnessapp.action.ADD_WATER"
        private const val ACTION_INDOOR = "com.obdero.fitnessapp.action.INDOOR_SESSION"
        private const val ACTION_DISMISSED = "com.obdero.fitnessapp.action.ONGOING_DISMISSED"
        private const val EXTRA_COMMAND = "command"

        // Delay before a swiped-away card is restored.
        private const val RESTORE_DELAY_MS = 800L

        /**
         * Each action gets its own request code (10, 11, 12) so Android keeps their PendingIntents
         * apart.
         */
        fun addWater(context: Context): PendingIntent =
            broadcast(context, 10, Intent(ACTION_ADD_WATER))

        fun indoor(context: Context, command: SessionControls.Command): PendingIntent =
            broadcast(context, 11, Intent(ACTION_INDOOR).putExtra(EXTRA_COMMAND, command.name))

        /** Broadcast sent when the user swipes the persistent card away. */
        fun dismissed(context: Context): PendingIntent =
            broadcast(context, 12, Intent(ACTION_DISMISSED))

        /**
         * setClass makes the intent explicit. FLAG_UPDATE_CURRENT replaces extras on an existing
         * PendingIntent, and newer Android versions require a mutability flag.
         */
        private fun broadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                requestCode,
                intent.setClass(context, OngoingActionReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }
}
