package com.obdero.fitnessapp.notifications

import com.obdero.fitnessapp.units.UnitSystem

/**
 * The display shape of the daily ongoing line: today's activity as the step notification shows
 * it. [SessionLine] is its live-session twin.
 */
data class DailyLine(
    val steps: Int,
    /** Today's step goal; 0 when none is set. */
    val stepGoal: Int,
    /** Today's distance, METERS. */
    val distanceMeters: Double,
    /** Today's active-energy estimate, kcal. */
    val calories: Double,
    val goalsDone: Int,
    val goalsTotal: Int,
    val streakDays: Int,
    val streakQualifiedToday: Boolean,
    /** Unit system used when formatting. */
    val units: UnitSystem,
)
