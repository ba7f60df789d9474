/*
 * Posts a reminder from a background worker when the signed-in user has logged less water today
 * than their goal. doWork checks three things in order: the local hour window, a signed-in
 * session, then today's logged total against the session's current daily goal. Only when all three
 * pass does it call showReminderNotification. That method checks the notification permission,
 * makes sure the channel exists and posts under a fixed id. Every path returns success, so a
 * skipped reminder is never reported as a failure.
 */
package com.obdero.fitnessapp.hydration

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.data.HydrationRepository
import java.util.Calendar

private const val REMINDER_START_HOUR = 8
private const val REMINDER_END_HOUR = 22

class HydrationReminderWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // The window is half-open: hour 21 (up to 21:59) still reminds, while hour 22 or any hour
        // before 8 returns early.
        if (currentHour < REMINDER_START_HOUR || currentHour >= REMINDER_END_HOUR) {
            return Result.success()
        }

        // Without a signed-in session there is no goal or log to compare, so the run ends as a
        // success.
        val session = (applicationContext as FitnessApplication).signedInSession()
            ?: return Result.success()

        val hydrationRepository = HydrationRepository(session.db.waterIntakeDao())
        val todayGoalMl = session.waterGoalRepository.current().todayMl
        val todayTotalMl = hydrationRepository.getTodayTotalMl()

        // A met or exceeded goal gets no notification.
        if (todayTotalMl >= todayGoalMl) {
            return Result.success()
        }

        showReminderNotification()
        return Result.success()
    }

    private fun showReminderNotification() {
        // On API 33 and up, posting needs the runtime grant; without it the reminder is silently
        // dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        val notificationManager =
            applicationContext.getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Hydration Reminders",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Reminds you to log water when today's goal isn't met yet."
            }
        )

        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle("Time to hydrate")
            .setContentText("Time to hydrate — log your water")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Because the id never changes, a new reminder replaces one still shown instead of
        // stacking beside it.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val WORK_NAME = "hydration_reminder_work"
        private const val CHANNEL_ID = "hydration_reminders"
        private const val NOTIFICATION_ID = 2001
    }
}
