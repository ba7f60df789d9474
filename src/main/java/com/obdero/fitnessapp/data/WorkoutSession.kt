package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A single logged workout. */
@Entity(tableName = "workout_sessions")
data class WorkoutSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: Long,                 // epoch millis the workout was logged
    val notes: String = "",
    val durationSec: Int = 0,
    /** Stable identity, independent of the auto-generated id. */
    val syncId: String = newSyncId(),
    /** Time of the last edit (epoch millis). */
    val updatedAt: Long = System.currentTimeMillis(),
)
