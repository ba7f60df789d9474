/*
 * Holds everything the Home screen shows as one immutable value, changed by copy rather than in
 * place. Built with no arguments, it describes the loading screen: loading is true, counts are
 * zero, lists are empty and optional parts are null.
 */
package com.obdero.fitnessapp.ui.home

import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.goal.TodaySummary
import com.obdero.fitnessapp.steps.StepTrackingStatus

/**
 * Goal defaults come from shared constants, and the step goal is widened to Double. The generated
 * equals compares photoJpeg by array reference, so identical bytes in a fresh array still count as
 * a change.
 */
data class HomeUiState(
    val loading: Boolean = true,
    val firstName: String = "",
    val photoJpeg: ByteArray? = null,
    val currentStreak: Int = 0,
    val streakDoneToday: Boolean = false,
    val todaySteps: Int = 0,
    val stepTracking: StepTrackingStatus = StepTrackingStatus.ACTIVE,
    val stepsNotReporting: Boolean = false,
    val stepsGoal: Double = TodaySummary.DEFAULT_STEP_GOAL.toDouble(),
    val todayDistanceMeters: Double = 0.0,
    val todayCalories: Double = 0.0,
    val weightMissing: Boolean = false,
    /** Today's total active time in seconds. */
    val todayActiveSec: Int = 0,
    val goals: List<HomeGoal> = emptyList(),
    val goalsCompleted: Int = 0,
    val goalsTotal: Int = 0,
    /** Recent workouts for the "Recent activity" rail on Home. */
    val recentActivity: List<RecentActivityItem> = emptyList(),
    val hasUnreadInbox: Boolean = false,
    // Streak strip (Home page)
    val streakRow: com.obdero.fitnessapp.data.DailyStreak? = null,
    val waterMl: Int = 0,
    val waterGoalMl: Int = UserProfileDefaults.DEFAULT_WATER_GOAL_ML,
    // Bundled streak state.
    val streak: com.obdero.fitnessapp.streak.StreakUi =
        com.obdero.fitnessapp.streak.StreakUi(),
    val water: com.obdero.fitnessapp.hydration.WaterGoalState? = null,
    val glassSizeMl: Int = AppSettings.DEFAULT_GLASS_SIZE_ML,
)
