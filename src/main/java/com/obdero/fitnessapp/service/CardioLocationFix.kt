package com.obdero.fitnessapp.service

/**
 * A location fix reduced to plain values: position, accuracy and time.
 */
data class CardioLocationFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val timestamp: Long,
)
