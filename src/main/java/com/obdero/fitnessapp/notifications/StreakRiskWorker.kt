package com.obdero.fitnessapp.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.goal.StreakRequirement
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.streak.StreakEngine
import com.obdero.fitnessapp.units.Units
import java.time.LocalDate
import java.util.Calendar

// Local time of the daily streak-risk check.
internal const val CHECK_HOUR = 20

internal const val CHECK_MINUTE = 30

/**
 * Daily evening check: warns when today's requirement is not yet met and there is an active
 * streak to protect.
 *
 * Guards, in order: not before CHECK_HOUR → today is a rest day → no signed-in user → today
 * already qualifies → no active streak → today's requirement is met → once-per-day claim.
 * The message names the number of savers left.
 */
class StreakRiskWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    /**
     * Every path returns success, so this job never asks WorkManager for a retry.
     */
    override suspend fun doWork(): Result {
        // Only the hour is compared, so any run from 20:00 passes. An early run ends with success,
        // so it is not retried.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < CHECK_HOUR) return Result.success()
        if (StreakEngine.isRestDay(LocalDate.now())) return Result.success()

        val app = applicationContext as FitnessApplication
        val session = app.signedInSession() ?: return Result.success()
        val goals = session.dailyGoalChecker
        // Runs before getStreak and todayRequirement, which are read after it.
        goals.checkGoals()
        val streak = goals.getStreak()
        val today = GoalDateUtils.startOfDay()
        // A null streak never equals today and falls through to activeStreakDays.
        if (streak?.lastQualifyingDate == today) return Result.success()
        val streakDays = streak.activeStreakDays()
        if (streakDays <= 0) return Result.success()

        val requirement = goals.todayRequirement()
        if (requirement.isMet) return Result.success()
        // The claim comes last, so a run that exits on an earlier guard does not use up today's
        // single reminder. False means today was already claimed.
        if (!app.notificationState.claimStreakAtRisk(today)) return Result.success()

        // With a null streak, saversLeft counts as 0 and the "No savers left" wording is used.
        app.notifier.streakAtRisk(streakDays, atRiskMessage(requirement, streak?.saversLeft ?: 0))
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "streak_risk_work"
        /** Builds the reminder text from the steps remaining and the savers left. */
        fun atRiskMessage(requirement: StreakRequirement, saversLeft: Int): String {
            val toGo = "${Units.count(requirement.stepsRemaining)} steps to go"
            return when (saversLeft) {
                0 -> "$toGo to keep your streak alive today. No savers left."
                1 -> "$toGo to keep your streak growing today. " +
                    "If you miss it, your last saver covers it."
                else -> "$toGo to keep your streak growing today. " +
                    "If you miss it, a saver covers it ($saversLeft left)."
            }
        }
    }
}
