package com.obdero.fitnessapp.ui.cardio

import org.osmdroid.util.GeoPoint

/** UI-facing interrupted-session summary. */
data class InterruptedSessionUi(
    val elapsedSec: Int,
    val distanceMeters: Double,
    val steps: Int,
    val caloriesBurned: Double,
    val pathPoints: List<GeoPoint>,
    val activityKind: String = "running",
    val movingSec: Int = elapsedSec, // falls back to the elapsed time
    val pathBreaks: List<Int> = emptyList(), // indices where the path is split
    val closedBySystem: Boolean = false,
)
