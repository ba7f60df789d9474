/*
 * Holds an immutable snapshot of one outdoor cardio session: run state, timing, distance, steps,
 * pause accounting, recorded points and segments. The defaults describe an idle session that has
 * not started, and a data class gets changed by calling copy.
 */
package com.obdero.fitnessapp.service

import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.track.Segment
import com.obdero.fitnessapp.track.SegmentKind

/**
 * The nullable fields default to null and stay null until the code that builds this snapshot sets
 * them.
 */
data class ActiveSessionData(
    val isRunning: Boolean = false,
    val sessionStartTime: Long = 0L,
    val distanceMeters: Double = 0.0,
    val steps: Int = 0,
    val baselineSteps: Float? = null,
    val weightKg: Double = UserProfileDefaults.DEFAULT_WEIGHT_KG,
    val runningMeters: Double = 0.0,
    val movingMillis: Long = 0L,
    val splitMarks: List<Int> = emptyList(),
    val lastPointTimestamp: Long? = null,
    val pathPoints: List<CardioPoint> = emptyList(),
    val routePoints: List<CardioPoint> = emptyList(),
    val state: OutdoorSessionState = OutdoorSessionState.IDLE,
    val pauseReason: PauseReason? = null,
    val totalPausedMillis: Long = 0L,
    val lastPauseStartMillis: Long? = null,
    val lastHeartbeatMillis: Long = 0L,
    val segments: List<Segment> = emptyList(),
    val manualKind: SegmentKind? = null,
    val stepGapMeters: Double = 0.0
)
