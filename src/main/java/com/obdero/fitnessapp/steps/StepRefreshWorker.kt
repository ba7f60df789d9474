/*
 * Refreshes the signed-in user's daily step data in the background through WorkManager. The
 * recurring schedule and the immediate run use separate unique names, so neither replaces the
 * other.
 */
package com.obdero.fitnessapp.steps

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obdero.fitnessapp.FitnessApplication
import java.util.concurrent.TimeUnit

class StepRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * Reports success even when there is no session or repository and the refresh is skipped, so
     * WorkManager does not retry.
     */
    override suspend fun doWork(): Result {
        (applicationContext as FitnessApplication).signedInSession()?.dailyStepsRepository?.refresh()
        return Result.success()
    }

    companion object {
        private const val ONE_TIME_WORK_NAME = "step_refresh_now"
        private const val PERIODIC_WORK_NAME = "step_refresh"

        /**
         * KEEP leaves an existing 15-minute schedule as it is, so repeated calls do not restart
         * its timing.
         */
        fun schedulePeriodic(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<StepRefreshWorker>(15, TimeUnit.MINUTES).build(),
            )
        }

        /**
         * REPLACE swaps any pending one-off run for a fresh one.
         */
        fun runNow(context: Context) {
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONE_TIME_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<StepRefreshWorker>().build(),
            )
        }
    }
}
