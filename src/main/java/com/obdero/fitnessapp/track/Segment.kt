/*
 * Holds a segment's start and end in seconds, metres and milliseconds.
 */
package com.obdero.fitnessapp.track

/**
 * A contiguous run of one activity kind.
 */
data class Segment(
    val kind: SegmentKind,
    val startSec: Int,
    val endSec: Int,
    val startMeters: Double,
    val endMeters: Double,
    val steps: Int,
    val startMs: Long,
    val endMs: Long,
    val kcal: Double = 0.0,
) {
    /**
     * Clamped at zero, so an end before its start yields 0.
     */
    val movingSec: Int get() = (endSec - startSec).coerceAtLeast(0)
    val meters: Double get() = (endMeters - startMeters).coerceAtLeast(0.0)
}
