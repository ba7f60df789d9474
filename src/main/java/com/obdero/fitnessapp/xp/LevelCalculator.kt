package com.obdero.fitnessapp.xp

import kotlin.math.floor
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast

/**
 * Level math, defined in one place.
 *
 * XP is cumulative and the curve is quadratic:
 *
 *   totalXpForLevel(L) = STEP/2 * L * (L - 1)
 *
 * So level 1 starts at 0 XP, level 2 at STEP, level 3 at 3*STEP, and level L
 * at STEP/2 * L(L-1). The XP needed to advance from L to L+1 is STEP*L, which
 * widens as you climb.
 */
object LevelCalculator {
    /**
     * Even steps only: step / 2 is integer division, so an odd step is rounded down. At 100, level
     * 3 needs 50 * 3 * 2 = 300 XP.
     */
    const val XP_STEP_PER_LEVEL = 100

    /** Total XP required to *reach* [level]. Level 1 is the floor (0 XP). */
    fun totalXpForLevel(level: Int, step: Int = XP_STEP_PER_LEVEL): Int =
        step / 2 * level * (level - 1)

    /** The level reached at [xp] total XP, starting from 1. */
    fun level(xp: Int, step: Int = XP_STEP_PER_LEVEL): Int {
        // Zero or negative XP stays at level 1, which also keeps the square root's argument
        // positive.
        if (xp <= 0) return 1
        // Invert the quadratic, then correct for integer rounding at the edges.
        var level = floor((1 + sqrt(8.0 * xp / step + 1)) / 2).toInt().coerceAtLeast(1)
        // The float estimate can land one off, and uses step rather than the rounded step / 2.
        // These loops settle on the level whose floor is at or below xp.
        while (totalXpForLevel(level + 1, step) <= xp) level++
        while (level > 1 && totalXpForLevel(level, step) > xp) level--
        return level
    }

    /** XP accumulated *within* the current level, against the next level's cost. */
    fun progress(xp: Int, step: Int = XP_STEP_PER_LEVEL): Pair<Int, Int> {
        // Example at step 100: 350 XP gives level 3, floor 300, so (50, 300).
        val level = level(xp, step)
        val currentFloor = totalXpForLevel(level, step)
        return (xp.coerceAtLeast(0) - currentFloor) to (level * step)
    }

    /** Total XP still needed to reach [target]. */
    fun xpTo(target: Int, xp: Int, step: Int = XP_STEP_PER_LEVEL): Int =
        (totalXpForLevel(target, step) - xp).coerceAtLeast(0)

    /**
     * Checked highest first; reordering would let a lower band match first.
     */
    fun levelName(level: Int): LevelName = when {
        level >= 20 -> LevelName.ELITE
        level >= 10 -> LevelName.ATHLETE
        level >= 5 -> LevelName.MOVER
        else -> LevelName.BEGINNER
    }
}
