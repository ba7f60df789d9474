package com.obdero.fitnessapp.track

/** Raw fix + quality hints used by the filter. */
data class GpsFix(
    val lat: Double,
    val lng: Double,
    val accuracyM: Float,
    val timeMs: Long,
)
