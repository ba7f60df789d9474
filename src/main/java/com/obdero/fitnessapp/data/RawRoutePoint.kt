package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Unfiltered GPS fix. accepted tells whether the fix passed filtering.
 */
@Entity(tableName = "raw_route_points")
data class RawRoutePoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val activeSessionId: Long,
    val cardioSessionId: Long? = null,
    val lat: Double,
    val lng: Double,
    val accuracy: Float,
    val timestamp: Long,
    val accepted: Boolean,
)
