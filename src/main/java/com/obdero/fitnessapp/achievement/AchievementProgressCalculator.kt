/*
 * Turns raw workout and cardio session lists, plus two daily-goal streak counts, into a map from
 * achievement ID to AchievementProgress. It first derives scalars: streaks from session dates via
 * StreakUtils, step and distance maxima, and a lifetime sum. Each scalar is paired with a fixed
 * target. Metre distances are divided by 1000 so the "km" unit selects two-decimal labels. Only
 * twelve IDs are keyed, so looking up any other ID returns null.
 */
package com.obdero.fitnessapp.achievement

import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.WorkoutSession

/**
 * Live progress for the achievements that unlock on a measurable streak, count or max. The
 * crown tiers, PRs and friend tiers have no entry here.
 */
object AchievementProgressCalculator {

    fun compute(
        workouts: List<WorkoutSession>,
        cardio: List<CardioSession>,
        longestDailyGoalStreak: Int,
        currentDailyGoalStreak: Int
    ): Map<Long, AchievementProgress> {
        // The type match is exact. Sessions whose type is neither string land in neither list, but
        // they still count toward the cardio streak and the step maximum.
        val outdoor = cardio.filter { it.type == "outdoor" }
        val indoor = cardio.filter { it.type == "indoor" }
        // Daily-goal tiers use the better of the longest and the current streak.
        val dailyStreak = maxOf(longestDailyGoalStreak, currentDailyGoalStreak).toDouble()
        // Workout and cardio streaks are computed separately from each list's dates, so a cardio
        // session never extends the workout streak.
        val workoutDayStreak = StreakUtils.currentRunDays(workouts.map { it.date }).toDouble()
        val cardioDayStreak = StreakUtils.currentRunDays(cardio.map { it.date }).toDouble()
        // An empty list falls back to 0, so progress reads 0 / target. For example, a best outdoor
        // distance of 3200 m becomes 3.2, labelled "3.20 / 5.00 km".
        val bestSingleSteps = (cardio.maxOfOrNull { it.steps } ?: 0).toDouble()
        val bestSingleOutdoorKm = (outdoor.maxOfOrNull { it.distanceMeters } ?: 0.0) / 1000.0
        val lifetimeKm = outdoor.sumOf { it.distanceMeters } / 1000.0
        // This counts outdoor sessions flagged hasRun, which is not the outdoor count.
        val runCount = outdoor.count { it.hasRun }.toDouble()

        // FIRST_WORKOUT and TEN_WORKOUTS share workouts.size. With 8 workouts the first shows 1 /
        // 1 (capped) and the second shows 8 / 10.
        return mapOf(
            AchievementIds.FIRST_WORKOUT to AchievementProgress(workouts.size.toDouble(), 1.0, "workout"),
            AchievementIds.TEN_WORKOUTS to AchievementProgress(workouts.size.toDouble(), 10.0, "sessions"),
            AchievementIds.THREE_DAY_WORKOUT_STREAK to AchievementProgress(workoutDayStreak, 3.0, "days"),
            AchievementIds.FIRST_INDOOR_SESSION to AchievementProgress(indoor.size.toDouble(), 1.0, "session"),
            AchievementIds.TEN_THOUSAND_STEPS to AchievementProgress(bestSingleSteps, 10_000.0, "steps"),
            AchievementIds.THREE_DAY_CARDIO_STREAK to AchievementProgress(cardioDayStreak, 3.0, "days"),
            AchievementIds.FIRST_OUTDOOR_RUN to AchievementProgress(runCount, 1.0, "run"),
            AchievementIds.FIVE_K_SINGLE_SESSION to AchievementProgress(bestSingleOutdoorKm, 5.0, "km"),
            AchievementIds.HUNDRED_KM_LIFETIME to AchievementProgress(lifetimeKm, 100.0, "km"),
            AchievementIds.STREAK_3_DAY to AchievementProgress(dailyStreak, 3.0, "days"),
            AchievementIds.STREAK_7_DAY to AchievementProgress(dailyStreak, 7.0, "days"),
            AchievementIds.STREAK_30_DAY to AchievementProgress(dailyStreak, 30.0, "days")
        )
    }
}
