package com.obdero.fitnessapp.steps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Resumes step tracking after the phone reboots or the app is updated, so
 * people who tracked steps before a restart don't have to open the app.
 *
 * On those events it re-runs the daily worker immediately and re-syncs the
 * step notification service, using [BroadcastReceiver.goAsync] so the sync
 * can finish before the broadcast is released.
 */
class StepBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // Close a finished day right away.
        StepRefreshWorker.runNow(context)
        // goAsync keeps the broadcast alive after onReceive returns, so the coroutine below can
        // still finish the sync.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                StepNotification.sync(context)
            } finally {
                // Finish in finally so the broadcast is released even when the sync throws.
                pending.finish()
            }
        }
    }
}
