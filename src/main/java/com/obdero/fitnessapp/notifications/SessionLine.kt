package com.obdero.fitnessapp.notifications

import com.obdero.fitnessapp.units.UnitSystem

/**
 * The display shape of the live-session ongoing line — the session twin of [DailyLine].
 */
data class SessionLine(
    val type: String,
    val activityKind: String,
    val paused: Boolean,
    /** Active milliseconds — drives the elapsed clock. */
    val activeMillis: Long,
    /** Live distance, METERS, across the session. */
    val distanceMeters: Double,
    /** Live pace: seconds per METER, or null while no pace is known. */
    val paceSecPerMeter: Double?,
    /** Live step count. */
    val steps: Int,
    /** Live active-energy estimate, kcal. */
    val calories: Double,
    /** Unit system used when formatting. */
    val units: UnitSystem,
)
