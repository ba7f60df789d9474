/*
 * Schedules or cancels one unique periodic WorkManager job that runs WorkoutReminderWorker once a
 * day. Its initial delay lines up the first run with the chosen clock time.
 */
package com.obdero.fitnessapp.reminder

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * The daily workout reminder: [WorkoutReminderWorker] runs once a day from the next [hour]:[minute]
 * on, while the reminder is enabled.
 */
object WorkoutReminderScheduler {

    /**
     * The unique name ties enabling, disabling and rescheduling to one job.
     */
    const val WORK_NAME = "workout_reminder_work"

    /** Turns the reminder on at the given time, or off. */
    fun apply(context: Context, enabled: Boolean, hour: Int, minute: Int) {
        val work = WorkManager.getInstance(context)
        if (!enabled) {
            work.cancelUniqueWork(WORK_NAME)
            return
        }
        val now = Calendar.getInstance()
        // Asked for 18:30 at 19:00, today's 18:30 is not after now, so the first run is tomorrow
        // at 18:30, 23.5 hours away. At exactly 18:30 the time also rolls to tomorrow.
        val first = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A time already passed today starts tomorrow.
            if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
        }
        val request = PeriodicWorkRequestBuilder<WorkoutReminderWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(first.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
            .build()
        // A changed time replaces the running schedule rather than waiting for its next run.
        work.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE, request)
    }
}
