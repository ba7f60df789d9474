/*
 * A computed daily water target, its parts and a readable explanation.
 */
package com.obdero.fitnessapp.hydration

data class WaterGoal(
    val baseMl: Int,
    val todayMl: Int,
    val workoutExtraMl: Int,
    val effectiveWeightKg: Double,
    val why: String,
)
