/*
 * Bundles workouts, set counts, cardio, goals, completions and streak into one value, private so
 * only this file can use it.
 */
package com.obdero.fitnessapp.ui.home

import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.data.DailyGoalCompletion
import com.obdero.fitnessapp.data.DailyStreak
import com.obdero.fitnessapp.data.WorkoutSession

/**
 * The streak field is nullable, so readers must handle its absence.
 */
private data class ActivityData(
    val workouts: List<WorkoutSession>,
    val setCounts: Map<Long, Int>,
    val cardio: List<CardioSession>,
    val goals: List<DailyGoal>,
    val completions: List<DailyGoalCompletion>,
    val streak: DailyStreak?
)
