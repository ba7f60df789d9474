package com.obdero.fitnessapp.goal

import com.obdero.fitnessapp.data.DailyStreak

private const val TYPE_OUTDOOR = "outdoor"
private const val TYPE_INDOOR = "indoor"

/** Whether the streak's last qualifying day is today. */
fun DailyStreak?.qualifiedToday(now: Long = System.currentTimeMillis()): Boolean {
    if (this == null) return false
    // Matches only when lastQualifyingDate was stored as a default-timezone midnight; any other
    // time of day never equals startOfDay(now).
    return lastQualifyingDate == GoalDateUtils.startOfDay(now)
}

/**
 * The streak to display: the current streak while the last qualifying day is
 * today or yesterday, otherwise 0.
 */
fun DailyStreak?.activeStreakDays(
    now: Long = System.currentTimeMillis(),
): Int {
    if (this == null) return 0
    val last = lastQualifyingDate ?: return 0
    val today = GoalDateUtils.startOfDay(now)
    // Yesterday still counts, so the streak stays visible until today ends unmet.
    val activeWithinYesterday = last == today || last == GoalDateUtils.addDays(today, -1)
    return if (activeWithinYesterday) currentStreak else 0
}
