/*
 * Checks the pure achievement rules on hand-built facts: which badge ids each threshold yields,
 * the record test over a list of values, and the day-run helpers counted back from now.
 */
package com.obdero.fitnessapp.achievement

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AchievementRulesTest {
    /**
     * One day in milliseconds, used to place workout dates on earlier days.
     */
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()
    /**
     * Builds facts with everything off except the given fields. With these defaults no badge is
     * met, as the first assertion shows, even with maxSessionSteps at 9,999.
     */
    private fun facts(
        workouts: Int = 0, workoutDates: List<Long> = emptyList(), outdoor: Int = 0,
        maxOutdoor: Double = 0.0, totalOutdoor: Double = 0.0, streak: Int = 0,
    ) = AchievementFacts(
        workoutCount = workouts, workoutDates = workoutDates, hasWeightRecord = false, indoorCount = 0,
        outdoorCount = outdoor, cardioDates = emptyList(), maxSessionSteps = 9_999,
        maxOutdoorDistanceMeters = maxOutdoor, totalOutdoorDistanceMeters = totalOutdoor,
        hasPaceRecord = false, dailyGoalStreak = streak,
    )

    @Test fun thresholdsStack() {
        assertEquals(emptySet<Long>(), AchievementRules.met(facts()))
        // Ten workouts meet both the one-workout and the ten-workout thresholds, so the ids add up
        // rather than replace each other.
        assertEquals(setOf(1L, 2L), AchievementRules.met(facts(workouts = 10)))
        // One outdoor session of 5,000 m yields 8 and 9, and the 99,999 m total adds no further
        // badge.
        assertEquals(setOf(8L, 9L), AchievementRules.met(facts(outdoor = 1, maxOutdoor = 5000.0, totalOutdoor = 99_999.0)))
        assertEquals(setOf(12L, 13L, 14L), AchievementRules.met(facts(streak = 30)))
        // Workouts today, yesterday and the day before add badge 3 to badge 1.
        assertEquals(setOf(1L, 3L), AchievementRules.met(facts(workouts = 3, workoutDates = listOf(now, now - day, now - 2 * day))))
    }

    @Test fun recordsAndRunsOfDays() {
        // [5, 6, 4] counts as a record when lower is better, while the tie in [5, 5] does not.
        assertTrue(AchievementRules.hasRecord(listOf(5.0, 6.0, 4.0), lowerIsBetter = true))
        assertFalse(AchievementRules.hasRecord(listOf(5.0, 5.0), lowerIsBetter = true))
        assertTrue(AchievementRules.hasRecord(listOf(5.0, 6.0), lowerIsBetter = false))
        // Today and two days ago leave a gap, so there is no three-day streak.
        assertFalse(StreakUtils.hasThreeDayStreak(listOf(now, now - 2 * day), now))
        // Yesterday and the day before make a run of two even without today; the gap before four
        // days ago ends the run.
        assertEquals(2, StreakUtils.currentRunDays(listOf(now - day, now - 2 * day, now - 4 * day), now))
    }
}
