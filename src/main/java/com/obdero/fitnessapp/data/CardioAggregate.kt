/*
 * Holds summed steps, distance in meters and calories as one value.
 */
package com.obdero.fitnessapp.data

data class CardioAggregate(
    val steps: Int,
    val distanceMeters: Double,
    val caloriesBurned: Double
)
