package com.obdero.fitnessapp.ui.cardio

import org.osmdroid.util.GeoPoint

/** All values the outdoor screen renders. */
data class OutdoorDisplay(
    val elapsedSec: Int = 0,
    val distanceMeters: Double = 0.0,
    val steps: Int = 0,
    val caloriesBurned: Double = 0.0,
    val pathPoints: List<GeoPoint> = emptyList(),
    val movingSec: Int = elapsedSec,
    val currentPace: Double? = null,
    val pathBreaks: List<Int> = emptyList(),
    val avgPace: Double? = null,
    /** True once the session has ended. */
    val stopped: Boolean = false,
)
