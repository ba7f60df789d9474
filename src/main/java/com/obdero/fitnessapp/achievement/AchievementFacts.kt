package com.obdero.fitnessapp.achievement

/**
 * The stat bundle achievement evaluation takes: the raw workout and cardio date lists plus a
 * few pre-computed scalars.
 *
 * `runCount` defaults to `outdoorCount` when not given.
 */
data class AchievementFacts(
    val workoutCount: Int,
    val workoutDates: List<Long>,      // one entry per workout
    val hasWeightRecord: Boolean,
    val indoorCount: Int,
    val outdoorCount: Int,
    val runCount: Int = outdoorCount,
    val cardioDates: List<Long>,       // one entry per cardio session
    val maxSessionSteps: Int,
    val maxOutdoorDistanceMeters: Double,
    val totalOutdoorDistanceMeters: Double,
    val hasPaceRecord: Boolean,
    val dailyGoalStreak: Int
)
