package com.obdero.fitnessapp.track

/**
 * Smoothed "how fast am I moving right now" reading.
 *
 * Instead of a lifetime pace average this keeps a moving window of the last
 * ~30 s (longer while walking, up to a few hundred meters or 300 s) and
 * smooths the window pace with an exponential moving average.
 */
class CurrentPace {

    private data class Sample(val movingSec: Double, val meters: Double)

    private val samples = ArrayDeque<Sample>()
    private var smoothed: Double? = null

    /**
     * Current pace in sec/m (multiply by 1000 for sec/km), or null while:
     * not moving / under 10 s / under 20 m — and whenever the raw window
     * pace is missing or slower than [SLOWEST_SEC_PER_M].
     * @param movingMillis elapsed moving time.
     * @param distanceMeters distance at the sample.
     * @param moving false while the activity is paused.
     */
    fun update(movingMillis: Long, distanceMeters: Double, moving: Boolean): Double? {
        val sec = movingMillis / 1000.0
        // Only strictly newer ticks extend the window.
        if (samples.isEmpty() || sec > samples.last().movingSec) {
            samples.addLast(Sample(sec, distanceMeters))
        }
        // Trim the front while the second-oldest sample is already a full
        // window span back, so the window still covers at least WINDOW_SEC.
        while (samples.size > 2 && sec - samples[1].movingSec >= WINDOW_SEC) {
            val dt = sec - samples[1].movingSec
            val dd = distanceMeters - samples[1].meters
            // No forward progress (dd <= 0) also counts as walking, so a standstill keeps the
            // longer window.
            val walking = dd <= 0 || dt / dd > WALK_SEC_PER_M
            // While walking, older samples are kept until the window exceeds
            // either the distance cap or the time cap.
            if (walking && dd < WINDOW_METERS && dt < MAX_WINDOW_SEC) break
            samples.removeFirst()
        }
        // This is never empty: the first call always adds a sample, and trimming leaves at least
        // two.
        val oldest = samples.first()
        val dt = sec - oldest.movingSec
        val dd = distanceMeters - oldest.meters
        // This is null when the window has no elapsed time or no forward distance, e.g. only one
        // sample.
        val raw = if (dt > 0 && dd > 0) dt / dd else null
        // Only plausible raw paces feed the smoother.
        if (raw != null && raw <= SLOWEST_SEC_PER_M) {
            // Example: smoothed 0.30, raw 0.40 gives 0.3*0.40 + 0.7*0.30 = 0.33 sec/m.
            smoothed = if (smoothed == null) raw else ALPHA * raw + (1 - ALPHA) * smoothed!!
        }
        val plausible =
            moving && sec >= MIN_SEC && distanceMeters >= MIN_METERS &&
                raw != null && raw <= SLOWEST_SEC_PER_M
        // The smoother keeps updating while paused or below the minimums, and only the emitted
        // value is withheld.
        value = if (plausible) smoothed else null
        return value
    }

    /** Last emitted value; see [update]. */
    var value: Double? = null
        private set

    companion object {
        /** Slowest pace still shown (60 min/km). */
        const val SLOWEST_SEC_PER_M = 3.6
        /** Paces slower than this (9 min/km) count as walking. */
        const val WALK_SEC_PER_M = 0.54
        /** Longest time span a walking window may cover. */
        const val MAX_WINDOW_SEC = 300.0
        const val WINDOW_SEC = 30.0
        const val WINDOW_METERS = 200.0
        /**
         * This is the weight of the newest raw pace, so older readings fade by a factor of 0.7 per
         * update.
         */
        const val ALPHA = 0.3
        const val MIN_SEC = 10.0
        const val MIN_METERS = 20.0
    }
}
