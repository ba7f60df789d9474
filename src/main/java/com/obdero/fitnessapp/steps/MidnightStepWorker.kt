package com.obdero.fitnessapp.steps

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.goal.DailyGoalChecker
import com.obdero.fitnessapp.widget.WidgetUpdater
import java.util.concurrent.TimeUnit

/**
 * Runs a minute after local midnight: refreshes the step count for the new day,
 * recomputes the goal streak, updates the widget and schedules the next run.
 *
 * Self-rescheduling chain ([schedule] from [doWork]) instead of a periodic request,
 * so every run is timed relative to the next midnight.
 */
class MidnightStepWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Without a signed-in session there is nothing to refresh, but the chain is
        // still rescheduled below.
        val session = (applicationContext as FitnessApplication).signedInSession()
        session?.dailyStepsRepository?.refresh()
        // Reconciles the streak with the day that just ended.
        session?.dailyGoalChecker?.recomputeStreak()
        // Runs after the refresh and streak steps so the widget shows their results.
        WidgetUpdater.updateNow(applicationContext)
        // This run holds the unique name itself; REPLACE would cancel it, so APPEND_OR_REPLACE
        // queues the next run after this one instead.
        schedule(applicationContext, ExistingWorkPolicy.APPEND_OR_REPLACE)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "midnight_step_baseline"

        // Padding past the exact boundary so the run lands on the new calendar day.
        private const val AFTER_MIDNIGHT_MS = 60_000L

        /** Schedules the next run just after the coming local midnight. */
        fun schedule(context: Context, policy: ExistingWorkPolicy = ExistingWorkPolicy.REPLACE) {
            val request = OneTimeWorkRequest.Builder(MidnightStepWorker::class.java)
                .setInitialDelay(
                    StepDates.millisUntilNextMidnight() + AFTER_MIDNIGHT_MS,
                    TimeUnit.MILLISECONDS,
                )
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, request)
        }
    }
}
