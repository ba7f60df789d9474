package com.obdero.fitnessapp.ui.dailygoals

import com.obdero.fitnessapp.data.DailyGoal

/** UI-friendly view of a goal with its progress fraction [0,1] and completion flag. */
data class GoalUiItem(
    val goal: DailyGoal,
    val progress: Double,
    val isComplete: Boolean,
    val pendingTarget: Double? = null
) {
    val fraction: Float
        get() = when {
            // Completion overrides the ratio, so a finished goal always shows full.
            isComplete -> 1f
            // A non-positive target avoids division; otherwise 150 of 100 clamps to 1.
            goal.targetValue <= 0.0 -> 0f
            else -> (progress / goal.targetValue).toFloat().coerceIn(0f, 1f)
        }
}
