package com.obdero.fitnessapp.achievement

import com.obdero.fitnessapp.units.Units
import kotlin.math.ceil

/**
 * Live progress toward one achievement. current/target are stored as [Double] so a single
 * shape covers both integer counts ("8 / 10 workouts") and decimal distances ("3.20 / 5.00
 * km") — [label] formats accordingly, capping `current` at `target` so the bar never
 * overshoots a finished goal.
 */
data class AchievementProgress(
    val current: Double,
    val target: Double,
    val unit: String
) {
    /** 0f–1f for a LinearProgressIndicator; 0f if target is somehow non-positive. */
    val fraction: Float
        get() = if (target <= 0.0) 0f
        else (current / target).toFloat().coerceIn(0f, 1f)

    /** 2 decimals for km, whole numbers otherwise. */
    val label: String
        get() {
            // Capping keeps an overshoot such as 12 of 10 reading "10 / 10", while fraction clamps
            // the bar separately.
            val shown = current.coerceAtMost(target)
            // The unit must equal "km" exactly. Other units truncate through toLong, so 9999.7
            // steps shows as 9999.
            return if (unit == "km") "${Units.decimal(shown, 2)} / ${Units.decimal(target, 2)} km"
            else "${Units.count(shown.toLong())} / ${Units.count(target.toLong())} $unit"
        }

    /** "6 workouts to go" / "1.80 km to go" — how far to the unlock, never negative. */
    val remainingLabel: String
        get() {
            // Counts round a fractional gap up, so 9.5 of 10 still reads "1 … to go" and never
            // "0".
            val gap = (target - current).coerceAtLeast(0.0)
            return if (unit == "km") "${Units.decimal(gap, 2)} km to go"
            else "${Units.count(ceil(gap).toLong())} $unit to go"
        }
}
