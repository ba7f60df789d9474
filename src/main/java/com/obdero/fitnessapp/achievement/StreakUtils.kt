package com.obdero.fitnessapp.achievement

import java.util.Calendar

object StreakUtils {

    /** Returns true if workouts were logged on each of the last 3 calendar days, including today. */
    fun hasThreeDayStreak(
        sessionTimestamps: List<Long>,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        if (sessionTimestamps.isEmpty()) return false

        // Several workouts on one day collapse to a single key.
        val loggedDays = sessionTimestamps
            .map { dayKey(it) }
            .toSet()

        val today = Calendar.getInstance().apply { timeInMillis = now }

        for (offset in 0..2) {
            // Cloning keeps each offset relative to today instead of accumulating.
            val check = (today.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, -offset)
            }
            if (dayKey(check.timeInMillis) !in loggedDays) return false
        }
        return true
    }

    /**
     * Returns the number of consecutive days (ending on today or yesterday) on
     * which at least one workout was logged.
     */
    fun currentRunDays(
        sessionTimestamps: List<Long>,
        now: Long = System.currentTimeMillis(),
    ): Int {
        if (sessionTimestamps.isEmpty()) return 0

        val loggedDays = sessionTimestamps.map { dayKey(it) }.toSet()
        val cal = Calendar.getInstance().apply { timeInMillis = now }

        // Start counting from today; allow today not to have a workout yet.
        if (dayKey(cal.timeInMillis) !in loggedDays) {
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }

        var run = 0
        // For example, workouts today, yesterday and two days ago followed by a gap give 3.
        while (dayKey(cal.timeInMillis) in loggedDays) {
            run++
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        return run
    }

    /**
     * Uses the default time zone; the year and day-of-year pair keeps days distinct across years,
     * and Calendar.add rolls back over year boundaries.
     */
    private fun dayKey(timestampMillis: Long): Pair<Int, Int> {
        val cal = Calendar.getInstance().apply { timeInMillis = timestampMillis }
        return cal.get(Calendar.YEAR) to cal.get(Calendar.DAY_OF_YEAR)
    }
}
