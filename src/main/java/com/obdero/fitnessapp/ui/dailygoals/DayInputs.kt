/*
 * Holds one day's goals, goal settings, completed goal ids, workout and cardio sessions, water in
 * millilitres and activity totals as one immutable value.
 */
package com.obdero.fitnessapp.ui.dailygoals

import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.data.WorkoutSession
import com.obdero.fitnessapp.stats.ActivityTotals

/**
 * Only lockedWater may be left out, and it then defaults to null.
 */
internal data class DayInputs(
    val goals: List<DailyGoal>,
    val settings: List<DailyGoal>,
    val lockedWater: Int? = null,
    val completedIds: Set<Long>,
    val workouts: List<WorkoutSession>,
    val cardio: List<CardioSession>,
    val waterMl: Int,
    val totals: ActivityTotals
)
