package com.obdero.fitnessapp.track

/**
 * One second of a session, with what the walking/running classification needs.
 */
data class WalkRunSecond(
    val ms: Long,
    val movingMs: Long,
    val moving: Boolean,
    val meters: Double,
    /** Step count, when one was reported for this second. */
    val steps: Int?,
    val speeds: List<Double> = emptyList(),
    val gps: List<String> = emptyList(),
    val stepTimes: List<Long> = emptyList(),
    val stepDelays: List<Long> = emptyList(),
    val accel: AccelStats = AccelStats(),
    val batched: Boolean = false,
    val manual: SegmentKind? = null,
    val signals: WalkRunSignals = WalkRunSignals(),
    val kind: SegmentKind? = null,
)
