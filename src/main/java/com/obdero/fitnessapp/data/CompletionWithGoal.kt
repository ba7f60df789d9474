package com.obdero.fitnessapp.data

/** A single completion, paired with the syncId of the goal it belongs to. */
data class CompletionWithGoal(
    val id: Long,
    val goalId: Long,
    val date: Long,
    val completedAt: Long,
    val goalSyncId: String
)
