package com.obdero.fitnessapp.data

/**
 * A completed goal: its id, when it was completed, its title and whether it is a custom goal.
 */
data class GoalCompletionEvent(
    val goalId: Long,
    val completedAt: Long,
    val title: String,
    val isCustom: Boolean,
)
