package com.obdero.fitnessapp.xp

import kotlin.math.sin

/**
 * The Summit painter's contour: every level is a shelf on the route, and
 * each climb between shelves grows steeper with the level band.
 *
 * Two kinds of truth stay separate:
 *  - **Real progress** — where the climber stands and which stages are
 *    reached. Computed from [LevelStatus].
 *  - **Decoration** — the deterministic wobble added to the ridge by [wave].
 */
object RouteProfile {

    private fun grade(n: Int): Double = when (LevelCalculator.levelName(n)) {
        LevelName.BEGINNER -> 6.0
        LevelName.MOVER -> 10.0
        LevelName.ATHLETE -> 15.0
        LevelName.ELITE -> 22.0
    }

    /** A bounded, deterministic wobble — the hand-drawn hesitation. */
    private fun wave(n: Int): Double =
        sin(n * 1.7) * 2.2 + sin(n * 0.63) * 1.3

    /** Steady ridge elevation measured from the trailhead (L1). */
    fun elevation(level: Int): Double {
        // This is always 0.0, so level 1 and anything below it sit at the trailhead.
        if (level <= 1) return wave(1) - wave(1)
        var climb = 0.0
        // For example, level 3 adds grade(2) + grade(3).
        for (n in 2..level) climb += grade(n)
        // Subtracting wave(1) keeps this consistent with level 1 sitting at exactly zero.
        return climb + wave(level) - wave(1)
    }

    /** Elevation at a fractional [position], lerped between shelves. */
    fun elevationAt(position: Double): Double {
        // Positions below 1 clamp to shelf 1. For example, 4.25 lies a quarter of the way from
        // shelf 4 to shelf 5.
        val base = position.toInt().coerceAtLeast(1)
        val t = (position - base).coerceIn(0.0, 1.0)
        return elevation(base) + (elevation(base + 1) - elevation(base)) * t
    }

    /** The climber's real position: current level + fraction of this one. */
    fun position(status: LevelStatus): Double {
        val (have, need) = status.inLevel
        // When need is 0 this skips the division by zero and puts the climber on the shelf.
        return status.level + if (need > 0) have.toDouble() / need else 0.0
    }

    /** The summit: 25 levels above [level]. */
    fun lastLevel(level: Int): Int = level + 25

    /** Stage shelves to place on the route — only stages reached by
        [upTo], labelled with their level band. */
    fun stages(upTo: Int): List<Triple<Int, LevelName, String>> =
        listOf(1, 5, 10, 20)
            .filter { it <= upTo }
            .map { n -> Triple(n, LevelCalculator.levelName(n), levelBand(n)) }

    private fun levelBand(n: Int): String {
        val end = when (LevelCalculator.levelName(n)) {
            LevelName.BEGINNER -> "4"
            LevelName.MOVER -> "9"
            LevelName.ATHLETE -> "19"
            LevelName.ELITE -> null
        }
        // ELITE has no upper level, so its label reads "LEVELS 20+".
        return if (end != null) "LEVELS $n–$end" else "LEVELS $n+"
    }
}
