/*
 * Holds one geographic position fix with its time in milliseconds.
 */
package com.obdero.fitnessapp.track

data class TrackPoint(
    val lat: Double,
    val lng: Double,
    val timeMs: Long,
)
