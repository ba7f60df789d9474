package com.obdero.fitnessapp.service

/**
 * Everything the live-tracking screen needs to render, published as a
 * single state object.
 *
 * Pace and distance are kept in metre-based units; any conversion for
 * display happens elsewhere.
 */
data class CardioTrackingSnapshot(
    val isRunning: Boolean = false,
    val elapsedSec: Int = 0,
    /** Moving time in seconds for the active run. */
    val movingSec: Int = 0,
    /** Whether the user has frozen the current run. */
    val isStopped: Boolean = false,
    /** Auto-pause toggle state for the current run. */
    val autoPause: Boolean = true,
    val currentPaceSecPerMeter: Double? = null,
    val avgPaceSecPerMeter: Double? = null,
    val distanceMeters: Double = 0.0,
    val steps: Int = 0,
    val caloriesBurned: Double = 0.0,
    val pathPoints: List<org.osmdroid.util.GeoPoint> = emptyList(),
    val pathBreaks: List<Int> = emptyList(),
    val lastSavedSessionId: Long? = null,
    val isPaused: Boolean = false,
    // Which tracker the service is driving; defaults to "running".
    val activityKind: String = "running",
    /** The active segment's label, or null when there is none. */
    val segmentKind: com.obdero.fitnessapp.track.SegmentKind? = null,
    /** Whether [segmentKind] came from an explicit choice rather than an inference. */
    val segmentManual: Boolean = false,
    /**
     * The tracking service couldn't start.
     * Consumed via [CardioTrackingState.consumeStartFailed].
     */
    val startFailed: Boolean = false,
)
