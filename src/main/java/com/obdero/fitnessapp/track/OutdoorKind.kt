package com.obdero.fitnessapp.track

/**
 * Guesses walk-vs-run for an outdoor activity from step cadence and pace.
 * A heuristic, not a classifier.
 */
object OutdoorKind {
    const val WALK_CADENCE = 140.0 // steps per minute
    const val WALK_SEC_PER_M = 0.54 // slower than 9 min/km

    /** True when the walking reading wins; ties go to running. */
    fun looksLikeWalk(steps: Int, movingSec: Int, meters: Double): Boolean {
        if (movingSec <= 0 || meters <= 0) return false
        val cadence = steps / (movingSec / 60.0)
        // Example: 1300 steps in 600 s is 130/min, and 0.6 sec/m over 1000 m makes it a walk.
        return cadence < WALK_CADENCE && (movingSec.toDouble() / meters) > WALK_SEC_PER_M
    }
}
