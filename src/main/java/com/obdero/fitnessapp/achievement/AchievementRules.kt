package com.obdero.fitnessapp.achievement

/**
 * Pure rule evaluator: given a [AchievementFacts], returns the achievement
 * ids the user has met.
 */
object AchievementRules {

    /**
     * Each check is independent, so thresholds stack. A workoutCount of 10 yields both 1 and 2.
     */
    fun met(f: AchievementFacts): Set<Long> = buildSet {
        if (f.workoutCount >= 1) add(1L)
        if (f.workoutCount >= 10) add(2L)

        // 3 consecutive days with a workout
        if (StreakUtils.hasThreeDayStreak(f.workoutDates)) add(3L)

        if (f.hasWeightRecord) add(4L)

        if (f.indoorCount >= 1) add(5L)
        // This measures one session's steps, not a running total.
        if (f.maxSessionSteps >= 10_000) add(6L)

        // 3 consecutive days with a cardio session
        if (StreakUtils.hasThreeDayStreak(f.cardioDates)) add(7L)

        if (f.runCount >= 1) add(8L)
        if (f.maxOutdoorDistanceMeters >= 5000.0) add(9L)
        if (f.totalOutdoorDistanceMeters >= 100_000.0) add(10L)

        if (f.hasPaceRecord) add(11L)

        // consecutive days with a fully-achieved daily step goal
        if (f.dailyGoalStreak >= 3) add(12L)
        if (f.dailyGoalStreak >= 7) add(13L)
        // A 30-day streak yields 12, 13 and 14 together.
        if (f.dailyGoalStreak >= 30) add(14L)
    }

    /**
     * True if any value beats the best of the values before it. With
     * [lowerIsBetter] the lowest value is best, otherwise the highest.
     */
    fun hasRecord(values: List<Double>, lowerIsBetter: Boolean): Boolean {
        // Only a strict beat counts; the first value just seeds the record. With lowerIsBetter,
        // [5.0, 5.0] gives false and [5.0, 6.0, 4.0] gives true at 4.0. Empty or single-value
        // lists give false.
        var record: Double? = null
        for (v in values) {
            val current = record
            if (current != null && (if (lowerIsBetter) v < current else v > current)) return true
            record = if (current == null) v else if (lowerIsBetter) minOf(current, v) else maxOf(current, v)
        }
        return false
    }
}
