package com.obdero.fitnessapp.goal

import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.data.DailyGoalCompletion

object TodaySummary {

    /** Progress and done state for one goal. */
    data class GoalStatus(val goal: DailyGoal, val progress: Double, val done: Boolean)

    /** Used only when the user has no step goal to read a target from. */
    const val DEFAULT_STEP_GOAL = 5_000

    /**
     * Per-goal status for the non-custom goals. A goal is done when its progress reaches the
     * target or it has been ticked off.
     */
    fun goals(
        goals: List<DailyGoal>,
        metrics: GoalProgress.TodayMetrics,
        completions: List<DailyGoalCompletion>,
    ): List<GoalStatus> {
        // A set makes duplicate completions for the same goal count once.
        val completedIds = completions.map { it.goalId }.toSet()
        // Custom goals are dropped entirely, even those with a measured type.
        return goals.filter { !it.isCustom }.map { goal ->
            val progress = GoalProgress.progressFor(goal, metrics)
            // A tick marks the goal done even below target. With a target of 0, any non-negative
            // progress also counts as done.
            GoalStatus(
                goal = goal,
                progress = progress,
                done = progress >= goal.targetValue || goal.id in completedIds,
            )
        }
    }

    /**
     * The day's step target: the built-in Steps goal's target, or [DEFAULT_STEP_GOAL] when the
     * user has none.
     */
    fun stepGoal(goals: List<DailyGoal>): Int =
        goals.firstOrNull { !it.isCustom && it.type == GoalType.STEPS }
            ?.targetValue?.toInt() ?: DEFAULT_STEP_GOAL

}
