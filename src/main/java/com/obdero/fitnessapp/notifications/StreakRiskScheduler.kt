/*
 * Schedules the streak-risk worker so its first run falls at the next CHECK_HOUR:CHECK_MINUTE
 * local time and then repeats daily. It measures the delay from now to that moment and passes a
 * periodic request to WorkManager under the worker's unique name.
 */
package com.obdero.fitnessapp.notifications

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Enqueues [StreakRiskWorker] as a daily periodic job aligned to the 20:30 check.
 */
object StreakRiskScheduler {

    /** Idempotent: KEEP leaves an already-enqueued job untouched. */
    fun schedule(context: Context) {
        val now = Calendar.getInstance()
        val firstCheck = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, CHECK_HOUR)
            set(Calendar.MINUTE, CHECK_MINUTE)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // If 20:30 today is now or already past, the first check moves to tomorrow. At 21:00
            // that gives a delay of 23.5 hours.
            if (!after(now)) add(Calendar.DAY_OF_YEAR, 1)
        }
        val request = PeriodicWorkRequestBuilder<StreakRiskWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(firstCheck.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            StreakRiskWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }
}
