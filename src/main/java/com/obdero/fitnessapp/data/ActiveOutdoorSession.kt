package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Snapshot of the in-progress outdoor session.
 */
@Entity(tableName = "active_outdoor_sessions")
data class ActiveOutdoorSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val state: String,
    val pauseReason: String? = null,

    val startTimeMillis: Long = 0,
    val totalPausedMillis: Long = 0,
    val lastPauseStartMillis: Long? = null,

    val distanceMeters: Double = 0.0,
    val stepBaseline: Float? = null,
    val sessionSteps: Int = 0,
    val calories: Double = 0.0,
    val runningMeters: Double = 0.0,
    val movingMillis: Long = 0,

    val splitMarks: String = "",

    val lastHeartbeatMillis: Long = 0,
    val activityKind: String = "running",

    val segments: String = "",
    val stepGapMeters: Double = 0.0,
)
