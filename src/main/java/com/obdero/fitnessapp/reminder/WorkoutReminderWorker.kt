/*
 * Runs as the daily reminder job. Without notification permission it does nothing; otherwise it
 * makes sure its channel exists and posts a fixed reminder whose tap opens the launcher activity
 * with the "log" destination.
 */
package com.obdero.fitnessapp.reminder

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obdero.fitnessapp.R
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.notifications.NotificationPermission

/** Posts the daily workout reminder; a tap opens the Log screen. */
class WorkoutReminderWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    // The permission is checked first; without it the reminder is skipped.
    @SuppressLint("MissingPermission")
    override suspend fun doWork(): Result {
        // Returns success rather than failure or retry, so a missing permission causes no backoff;
        // the next daily run checks again.
        if (!NotificationPermission.granted(applicationContext)) return Result.success()
        // The channel is created on every run, since this job can run before anything else
        // registers it; creating it again only updates its text.
        applicationContext.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Workout reminders", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "A daily nudge to log a workout, at the time you chose." },
        )
        val open = FitNotifier.openApp(applicationContext).putExtra(FitNotifier.EXTRA_DESTINATION, "log")
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_steps)
            .setContentTitle("Time to move")
            .setContentText("Your workout is waiting. Log a session to keep your streak going.")
            .setContentIntent(
                PendingIntent.getActivity(
                    applicationContext, NOTIFICATION_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setAutoCancel(true)
            .build()
        // A fixed id means an unopened reminder from the day before is replaced, not stacked.
        NotificationManagerCompat.from(applicationContext).notify(NOTIFICATION_ID, notification)
        return Result.success()
    }

    private companion object {
        const val CHANNEL_ID = "workout_reminders"
        /**
         * Also used as the PendingIntent request code for the tap intent.
         */
        const val NOTIFICATION_ID = 2002
    }
}
