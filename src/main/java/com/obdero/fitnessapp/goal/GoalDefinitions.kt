/*
 * Declares the app's five builtin daily goals as a fixed list, each keyed by its GoalIds constant
 * and a sync id derived from that id. Their type strings are what DailyGoalChecker.currentValue
 * and GoalProgress.progressFor switch on to pick a measurement, so a type neither of them matches
 * reads as zero progress.
 */
package com.obdero.fitnessapp.goal

import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.data.builtinGoalSyncId

/**
 * Each target is compared with >= against the day's value, so 1.0 is met by one counted session
 * and 5,000.0 steps is met at exactly 5,000. The titles spell these targets out as literal text,
 * whereas GoalProgress.shortTitle builds its wording from targetValue.
 */
object GoalDefinitions {

    /** The five builtin daily goals. */
    val fixedGoals: List<DailyGoal> = listOf(
        DailyGoal(
            id = GoalIds.WORKOUT,
            title = "Log at least one workout today",
            description = "Complete and save one workout session.",
            type = "workout",
            targetValue = 1.0,
            false,
            false,
            syncId = builtinGoalSyncId(GoalIds.WORKOUT),
            0L,
        ),
        DailyGoal(
            id = GoalIds.INDOOR_CARDIO,
            title = "Complete an indoor cardio session today",
            description = "Finish one indoor cardio session.",
            type = "indoorCardio",
            targetValue = 1.0,
            false,
            false,
            syncId = builtinGoalSyncId(GoalIds.INDOOR_CARDIO),
            0L,
        ),
        DailyGoal(
            id = GoalIds.OUTDOOR_CARDIO,
            title = "Complete an outdoor cardio session today",
            description = "Finish one outdoor cardio session.",
            type = "outdoorCardio",
            targetValue = 1.0,
            false,
            false,
            syncId = builtinGoalSyncId(GoalIds.OUTDOOR_CARDIO),
            0L,
        ),
        DailyGoal(
            id = GoalIds.STEPS,
            title = "Walk 5,000 steps today",
            description = "Summed across all cardio sessions today.",
            type = "steps",
            targetValue = 5_000.0,
            false,
            false,
            syncId = builtinGoalSyncId(GoalIds.STEPS),
            0L,
        ),
        DailyGoal(
            id = GoalIds.CALORIES,
            title = "Burn 150 calories today",
            description = "Summed across all outdoor cardio sessions today.",
            type = "calories",
            targetValue = 150.0,
            false,
            false,
            syncId = builtinGoalSyncId(GoalIds.CALORIES),
            0L,
        ),
    )
}
