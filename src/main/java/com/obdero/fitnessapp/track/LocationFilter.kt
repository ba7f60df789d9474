package com.obdero.fitnessapp.track

import kotlin.math.pow

/**
 * Turns noisy phone GPS into a clean point stream.
 *
 * Per-fix steps: accuracy gate (with a more lenient limit during the first
 * settleMs after start) → speed-plausibility gate against the last accepted
 * fix → position smoothing (a simple Kalman filter on position).
 */
class LocationFilter(
    private val maxAccuracyM: Float = 25f,
    private val settleAccuracyM: Float = 40f,
    private val settleMs: Long = 30_000L,
    private val maxSpeedMps: Double = 10.0,
    private val processNoiseMps: Double = 3.0,
) {
    enum class Drop { INACCURATE, NOT_NEWER, TOO_FAST }

    sealed interface Result {
        data class Accepted(val point: TrackPoint) : Result
        data class Dropped(val reason: Drop) : Result
    }

    private var sessionStartMs: Long? = null
    private var lastAccepted: GpsFix? = null

    // Kalman state (lat, lng, variance); negative variance means uninitialised.
    private var lat = 0.0
    private var lng = 0.0
    private var variance = -1.0
    private var lastTimeMs = 0L

    fun start(startMs: Long) {
        sessionStartMs = startMs
        lastAccepted = null
        variance = -1.0
    }

    fun process(fix: GpsFix): Result {
        // If start was never called, the first processed fix opens the settle period.
        val start = sessionStartMs ?: fix.timeMs.also { sessionStartMs = it }

        // 1. Accuracy gate.
        val limit = if (fix.timeMs - start < settleMs) settleAccuracyM else maxAccuracyM
        if (fix.accuracyM > limit) return Result.Dropped(Drop.INACCURATE)

        // 2. Speed-plausibility gate vs the last accepted fix.
        val last = lastAccepted
        if (last != null) {
            val dtS = (fix.timeMs - last.timeMs) / 1000.0
            // Equal or older timestamps are dropped here, which also keeps dtS from being zero in
            // the speed division.
            if (dtS <= 0) return Result.Dropped(Drop.NOT_NEWER)
            if (Geo.meters(last.lat, last.lng, fix.lat, fix.lng) / dtS > maxSpeedMps) {
                return Result.Dropped(Drop.TOO_FAST)
            }
        }
        // Only fixes that pass both gates become the reference, so a rejected jump never shifts
        // the next speed check.
        lastAccepted = fix

        // 3. Smooth.
        return Result.Accepted(smooth(fix))
    }

    private fun smooth(f: GpsFix): TrackPoint {
        // Measurement variance is accuracy squared, floored at 1 m, so a 10 m fix gives 100.
        val meas = f.accuracyM.toDouble().coerceAtLeast(1.0).pow(2.0)
        if (variance < 0) {
            lat = f.lat; lng = f.lng; variance = meas
        } else {
            val dt = (f.timeMs - lastTimeMs) / 1000.0
            // Uncertainty grows with elapsed time: 2 s at 3 m/s adds 18.
            if (dt > 0) variance += dt * processNoiseMps * processNoiseMps
            // Example: variance 118 and meas 100 give a gain of about 0.54, so the point moves
            // roughly halfway toward the fix.
            val gain = variance / (variance + meas)
            lat += gain * (f.lat - lat)
            lng += gain * (f.lng - lng)
            variance *= (1 - gain)
        }
        lastTimeMs = f.timeMs
        return TrackPoint(lat, lng, f.timeMs)
    }
}
