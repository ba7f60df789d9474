package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One daily goal: a built-in fixed goal ([isCustom] false) or one the user added. [type] names
 * what is measured ("steps", "calories", "workout", ...) or is "custom" for a plain checklist goal;
 * [createdByUser] marks goals the user created.
 */
@Entity(tableName = "daily_goals")
data class DailyGoal(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val description: String,
    val type: String,
    val targetValue: Double,
    val isCustom: Boolean,
    val createdByUser: Boolean,
    val syncId: String = newSyncId(),
    val updatedAt: Long = System.currentTimeMillis(),
)
