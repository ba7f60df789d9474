package com.obdero.fitnessapp.coach

/**
 * Decides WHEN the coach speaks. Pure logic — no Android, no clock, no TTS.
 *
 * Policy:
 * - Each spoken line is followed by a silence of [MIN_GAP_SEC]; milestones that
 *   fall inside that gap are DROPPED, not queued.
 * - Catch-up: if ticks jump past several milestones, only the latest due one
 *   (ties broken by significance) is considered.
 */
class CoachPlanner(
    private val goalSec: Int?,
) {
    private val reached = mutableSetOf<Milestone>()
    private var lastLineAt: Int? = null
    private var finished = false

    /** The milestone to speak at this elapsed time, or null to stay quiet. */
    fun onTick(elapsedSec: Int): Milestone? {
        if (finished) return null
        // Every milestone due so far is marked reached, including ones skipped by catch-up. They
        // never fire later.
        val due = dueAt(elapsedSec).filter { it !in reached }.ifEmpty { return null }
        // This happens before the gap check, so a milestone dropped by the gap is gone for good.
        reached += due
        val chosen = due.maxWith(compareBy<Milestone>({ timeOf(it) }, { rank(it) }))
        // Finish ends the planner even if the gap suppresses its line. After that, onStop returns
        // null too.
        if (chosen is Milestone.Finish) finished = true
        return allowed(chosen, elapsedSec)
    }

    /** Session stopped: the wrap-up line, subject to the same gap rule. */
    fun onStop(elapsedSec: Int): Milestone? {
        if (finished) return null
        finished = true
        return allowed(Milestone.Finish, elapsedSec)
    }

    // --- internals ----------------------------------------------------------

    private fun allowed(m: Milestone, elapsedSec: Int): Milestone? {
        val last = lastLineAt
        // The first line is always allowed. The gap is measured from the last line actually
        // spoken.
        if (last != null && elapsedSec - last < MIN_GAP_SEC) return null
        lastLineAt = elapsedSec
        return m
    }

    private fun dueAt(elapsedSec: Int): List<Milestone> = buildList {
        add(Milestone.Start) // reached-set guarantees once-only
        if (goalSec != null) {
            for (q in 1..3) {
                // Integer division: a 250 s goal gives quarters at 62, 125 and 187 s.
                if (goalSec * q / 4 <= elapsedSec) add(Milestone.Progress(q))
            }
            // Only for goals longer than a minute, so LastMinute never falls at or before the
            // start.
            if (goalSec > LAST_MINUTE_SEC && goalSec - LAST_MINUTE_SEC <= elapsedSec) {
                add(Milestone.LastMinute)
            }
            if (goalSec <= elapsedSec) add(Milestone.Finish)
        } else if (elapsedSec >= INTERVAL_SEC) {
            // Rounds down to a 5-minute boundary: 1234 s gives 1200 s, which is Interval(20).
            val bucket = elapsedSec / INTERVAL_SEC * INTERVAL_SEC
            add(Milestone.Interval(bucket / 60))
        }
    }

    private fun timeOf(m: Milestone): Int = when (m) {
        Milestone.Start -> 0
        is Milestone.Progress -> goalSec!! * m.quarter / 4
        is Milestone.Interval -> m.minutes * 60
        Milestone.LastMinute -> goalSec!! - LAST_MINUTE_SEC
        // With a goal, Finish is due only at the goal time. MAX_VALUE keeps this branch total.
        Milestone.Finish -> goalSec ?: Int.MAX_VALUE
    }

    /** Ties at the same instant: the more significant milestone wins. */
    private fun rank(m: Milestone): Int = when (m) {
        Milestone.Start -> 0
        is Milestone.Interval -> 1
        is Milestone.Progress -> 2
        Milestone.LastMinute -> 3
        Milestone.Finish -> 4
    }

    companion object {
        const val INTERVAL_SEC = 300
        const val LAST_MINUTE_SEC = 60

        /** Enforced silence between spoken lines. */
        const val MIN_GAP_SEC = 60
    }
}
