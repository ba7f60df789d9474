package com.obdero.fitnessapp.service

/**
 * One recorded sample on the trail: the point, when it was read, and optionally the step count.
 */
data class CardioPoint(
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val steps: Int? = null,
)
