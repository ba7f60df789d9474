package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.obdero.fitnessapp.track.AccelStats
import com.obdero.fitnessapp.track.SegmentKind
import com.obdero.fitnessapp.track.WalkRunSecond
import com.obdero.fitnessapp.track.WalkRunSignals
import java.util.Locale

/**
 * One second row of the walk/run label log: the sensor readings for that second together with the
 * SEGMENT KIND the user reported (or null when none was given). `kind` carries the same kind of code
 * as `manual`.
 */
@Entity(tableName = "walk_run_log")
data class WalkRunLogEntry(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val activeSessionId: Long,
    val ms: Long,
    val movingMs: Long,
    val moving: Boolean,
    val meters: Double,
    val steps: Int?,
    // The per-second arrays, comma-joined; speeds are written with 2 decimals, the rest as-is.
    val speeds: String,
    val gps: String,
    val stepTimes: String,
    val stepDelays: String,
    val accN: Int,
    val accSum: Double,       // raw acceleration sums
    val accSumSq: Double,
    val batched: Boolean,
    val manual: String?,
    val speed: Double?,       // speed signal for this second
    val speedFromGps: Boolean,
    val cadence: Double?,     // step-cadence signal
    val intensity: Double?,   // step-intensity signal
    val kind: String?,        // the reported segment kind code
) {
    /** Rebuilds the in-memory form from the table's text columns. */
    fun toSecond(): WalkRunSecond {
        val speedsL = speeds.split(",").mapNotNull { it.toDoubleOrNull() }
        // gps entries stay text, so empty pieces must be filtered by hand; otherwise an empty
        // column would come back as one blank entry.
        val gpsL = gps.split(",").filter { it.isNotEmpty() }
        val tsL = stepTimes.split(",").mapNotNull { it.toLongOrNull() }
        val dlL = stepDelays.split(",").mapNotNull { it.toLongOrNull() }
        return WalkRunSecond(
            ms = ms, movingMs = movingMs, moving = moving, meters = meters, steps = steps,
            speeds = speedsL, gps = gpsL, stepTimes = tsL, stepDelays = dlL,
            accel = AccelStats(accN, accSum, accSumSq), batched = batched,
            manual = manual?.let { SegmentKind.of(it) },
            signals = WalkRunSignals(speed, speedFromGps, cadence, intensity),
            kind = kind?.let { SegmentKind.of(it) },
        )
    }

    companion object {
        /**
         * Speeds are rounded to two decimals, so 1.234 is stored as "1.23" and reads back as 1.23.
         * Locale.US keeps the decimal point a dot, because a locale comma would be split as a list
         * separator on reading.
         */
        fun of(activeSessionId: Long, s: WalkRunSecond) = WalkRunLogEntry(
            activeSessionId = activeSessionId,
            ms = s.ms,
            movingMs = s.movingMs,
            moving = s.moving,
            meters = s.meters,
            steps = s.steps,
            speeds = s.speeds.joinToString(",") { "%.2f".format(Locale.US, it) },
            gps = s.gps.joinToString(","),
            stepTimes = s.stepTimes.joinToString(","),
            stepDelays = s.stepDelays.joinToString(","),
            accN = s.accel.n,
            accSum = s.accel.sum,
            accSumSq = s.accel.sumSq,
            batched = s.batched,
            manual = s.manual?.code,
            speed = s.signals.speed,
            speedFromGps = s.signals.speedFromGps,
            cadence = s.signals.cadence,
            intensity = s.signals.intensity,
            kind = s.kind?.code,
        )
    }
}
