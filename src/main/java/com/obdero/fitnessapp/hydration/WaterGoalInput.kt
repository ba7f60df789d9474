/*
 * Body measurements and today's conditions that a water goal is computed from.
 */
package com.obdero.fitnessapp.hydration

data class WaterGoalInput(
    val weightKg: Double,
    val heightCm: Double,
    val sex: Sex? = null,
    val pregnant: Boolean = false,
    val breastfeeding: Boolean = false,
    val sessionMinutesToday: Int = 0,
)
