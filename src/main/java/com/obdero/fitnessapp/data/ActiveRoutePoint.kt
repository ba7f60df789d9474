package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One GPS fix recorded during an active session.
 */
@Entity(tableName = "active_route_points")
data class ActiveRoutePoint(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val sessionId: Long,
    val lat: Double,
    val lng: Double,
    val timestamp: Long,
    val accuracy: Float,
    /**
     * Optional step count paired to this fix; may be null.
     */
    val steps: Int? = null,
)
