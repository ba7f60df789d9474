package com.obdero.fitnessapp.data

/**
 * One GPS fix recorded during an active session.
 */
data class ActiveRoutePoint(
    val id: Long = 0,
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
