package com.obdero.fitnessapp.widget

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Coalesces a burst of [request]s into at most one [action], then enforces a minimum [intervalMs]
 * between runs: requests inside the quiet window after a run wait out the *remainder* of the
 * interval.
 *
 * The pending-runner latch is checked *and the run stamped* atomically under a
 * single lock, so only one delayed runner can ever be pending at a time.
 *
 * A run that already happened immediately calls [ranNow] so a following tick doesn't re-run
 * right behind it.
 */
internal class Throttle(
    private val intervalMs: Long,
    private val scope: CoroutineScope,
    private val clock: () -> Long = System::currentTimeMillis,
    private val action: suspend () -> Unit,
) {
    private val lock = Any()
    /**
     * Starting at half of Long.MIN_VALUE makes the first request run immediately, and adding
     * intervalMs cannot overflow.
     */
    private var lastRunAt = Long.MIN_VALUE / 2
    private var pending: Job? = null

    /** A run is happening right now; start the on-cooldown from here. */
    fun ranNow() = synchronized(lock) { lastRunAt = clock() }

    fun request() = synchronized(lock) {
        // Remaining cooldown, e.g. intervalMs 1000 with the last run 300 ms ago gives waitMs 700.
        val waitMs = lastRunAt + intervalMs - clock()
        if (waitMs <= 0) {
            // An immediate run supersedes any delayed runner, so it would only be skipped or
            // duplicated.
            pending?.cancel()
            pending = null
            lastRunAt = clock()
            scope.launch { action() }
        } else if (pending == null || !pending!!.isActive) {
            // Only one delayed runner at a time; later requests in the window fold into it.
            pending = scope.launch {
                delay(waitMs)
                // The immediate-run path may have stamped lastRunAt while we slept; only run if a
                // full interval has truly elapsed since the last run.
                val shouldRun = synchronized(lock) {
                    if (clock() - lastRunAt >= intervalMs) {
                        lastRunAt = clock()
                        true
                    } else {
                        false
                    }
                }
                if (shouldRun) action()
            }
        }
    }
}
