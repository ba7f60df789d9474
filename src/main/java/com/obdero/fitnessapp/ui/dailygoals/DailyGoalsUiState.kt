/*
 * Holds one immutable snapshot of the daily goals screen, whose defaults describe a loading view
 * of today with zero progress and goals from shared constants, except calories, which is fixed at
 * 150.
 */
package com.obdero.fitnessapp.ui.dailygoals

import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.goal.TodaySummary
import com.obdero.fitnessapp.hydration.WaterGoalState

/**
 * The dayStart default is evaluated on each construction, so a fresh instance always takes the
 * current day's start.
 */
data class DailyGoalsUiState(
    val loading: Boolean = true,
    val dayStart: Long = GoalDateUtils.startOfDay(),
    val isToday: Boolean = true,

    val steps: Int = 0,
    val stepsGoal: Double = TodaySummary.DEFAULT_STEP_GOAL.toDouble(),

    val calories: Double = 0.0,
    val caloriesGoal: Double = 150.0,

    val waterMl: Int = 0,
    val waterGoalMl: Int = UserProfileDefaults.DEFAULT_WATER_GOAL_ML,
    val water: WaterGoalState? = null,

    val fixedItems: List<GoalUiItem> = emptyList(),
    val customItems: List<GoalUiItem> = emptyList(),

    val currentStreak: Int = 0,
    val streakQualified: Boolean = false,
    val streakMissing: String? = null,

    val latestSession: LatestSession? = null,

    val hint: String = "",
)
