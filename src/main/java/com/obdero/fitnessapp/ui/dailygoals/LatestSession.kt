/*
 * Describes one session by type, id, date, duration, distance and steps, with an optional activity
 * kind and name.
 */
package com.obdero.fitnessapp.ui.dailygoals

data class LatestSession(
    val type: String,
    val id: Long,
    val date: Long,
    val durationSec: Int,
    val distanceMeters: Double,
    val steps: Int,
    val activityKind: String = "",
    val name: String = ""
)
