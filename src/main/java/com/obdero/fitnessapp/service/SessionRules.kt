package com.obdero.fitnessapp.service

/**
 * Pure rules that decide whether a finished run is kept at all. No Android, IO,
 * coroutines, or clocks, so every branch is a cheap unit test.
 *
 *  - [verdict] is the single save/discard rule; [isTooShortAndEmpty] is derived
 *    from it, so callers using either can never drift apart.
 *  - A run of at least [MIN_SECONDS] is always saved (`SAVE`), whatever its
 *    distance or steps.
 *  - A shorter run is dropped only when it's effectively empty (no steps *and*
 *    less than [MIN_METERS] of distance → `DISCARD`).
 *  - Any other short run yields `ASK`: the caller decides whether to keep it.
 */
object SessionRules {
    /**
     * Inclusive bound: 29 s is short, while 30 s is always saved.
     */
    const val MIN_SECONDS: Int = 30
    const val MIN_METERS: Double = 10.0

    enum class Verdict { SAVE, ASK, DISCARD }

    /** UI toast copy for a discarded stop. A `const` so call sites and tests share it. */
    const val TOO_SHORT_MESSAGE: String = "Session too short to save"

    /**
     * The full save/discard decision for a finished run. [isTooShortAndEmpty] is
     * `verdict(..) == DISCARD`, so both always agree.
     */
    fun verdict(durationSec: Int, steps: Int, distanceMeters: Double): Verdict = when {
        // Duration is checked first, so a 30 s run with 0 steps and 0 m is SAVE, not DISCARD.
        durationSec >= MIN_SECONDS -> Verdict.SAVE
        // Both conditions are required. At 20 s with 0 steps, 9.9 m gives DISCARD but 10.0 m gives
        // ASK. Negative steps count as none.
        steps <= 0 && distanceMeters < MIN_METERS -> Verdict.DISCARD
        else -> Verdict.ASK
    }

    /** True for an effectively-empty sub-minimum run that should never be saved. */
    fun isTooShortAndEmpty(durationSec: Int, steps: Int, distanceMeters: Double): Boolean =
        verdict(durationSec, steps, distanceMeters) == Verdict.DISCARD
}
