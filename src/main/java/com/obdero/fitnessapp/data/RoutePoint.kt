package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A GPS fix recorded along a cardio session. steps is the step count at fix time, if known.
 */
@Entity(tableName = "route_points")
data class RoutePoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val cardioSessionId: Long,
    val lat: Double,
    val lng: Double,
    val timestamp: Long,
    val steps: Int? = null,
)
