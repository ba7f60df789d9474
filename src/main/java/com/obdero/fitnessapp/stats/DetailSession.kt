package com.obdero.fitnessapp.stats

/** An event within the selected period. */
data class DetailSession(
    val type: String,
    val id: Long,
    val date: Long,
    val activityKind: String = "",
    val durationSec: Int = 0,
    val distanceMeters: Double = 0.0,
    val setCount: Int = 0,
    val name: String = "",
    val segments: String = "",
)
