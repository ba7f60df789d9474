package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A goal met on one day. [date] is the local start of that day in epoch millis (one row per goal
 * and day); [completedAt] is when it was met.
 */
@Entity(tableName = "daily_goal_completions", indices = [Index("goalId", "date", unique = true)])
data class DailyGoalCompletion(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val goalId: Long,
    val date: Long,
    val completedAt: Long,
)
