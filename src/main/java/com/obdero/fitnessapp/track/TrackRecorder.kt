package com.obdero.fitnessapp.track

import kotlin.collections.ArrayDeque

/**
 * Turns GPS fixes, a ticking clock and the step counter into moving time, distance and
 * the [MARK_METERS] marks of a live session.
 *
 * - **Duration** is moving time only. The caller [tick]s the clock; while the athlete
 *   is moving, the forward gap since the last tick is added to [movingMillis]. When
 *   the athlete stops, the trailing stretch spent standing is taken back again.
 * - **Moving** starts when GPS shows travel away from the stop point at walking speed,
 *   or when new steps arrive. It ends once speed is low and no steps came for
 *   [NO_STEPS_MS].
 * - **Distance** sums the legs between accepted fixes while moving. After [pause] or
 *   [addGap] the next fix adds no leg from the previous point.
 * - **Marks** hold the moving second at which each [MARK_METERS] of distance was
 *   crossed.
 */
class TrackRecorder(
    private val filter: LocationFilter = LocationFilter(),
    distanceMeters: Double = 0.0,
    movingMillis: Long = 0,
    marks: List<Int> = emptyList(),
    private val countResumeGap: Boolean = false,
) {
    var distanceMeters = distanceMeters
        private set
    var movingMillis = movingMillis
        private set
    val marks: List<Int> get() = _marks
    val route: List<TrackPoint> get() = _route
    var moving = false
        private set
    /** Speed over the last [SPEED_WINDOW_MS], on the clock the caller ticks with. */
    var speedMps = 0.0
        private set

    private val _marks = marks.toMutableList()
    private val _route = mutableListOf<TrackPoint>()

    private var lastTickMs: Long? = null
    private var slowSinceMs: Long? = null
    private var stoppedAtMs = 0L
    /** Where the athlete stopped; moving away from it resumes the session. */
    private var stopPoint: TrackPoint? = null
    /** Set by [pause] and [addGap]; the next fix adds no leg from the previous point. */
    private var pendingBreak = false
    /**
     * The stop point the next fix measures the resumed leg from; only set when
     * [countResumeGap] is on and the resume was not triggered by steps.
     */
    private var resumeFrom: TrackPoint? = null

    private var lastRaw: GpsFix? = null
    private val recent = ArrayDeque<TrackPoint>()

    private var lastStepMs: Long? = null
    private var steps = 0

    companion object {
        const val MARK_METERS = 100
        /** Steps older than this no longer count as walking. */
        const val NO_STEPS_MS = 5_000L
        /** Longest gap one [tick] is credited for. */
        const val MAX_TICK_GAP_MS = 10_000L
        /** Most moving time taken back when the athlete stops. */
        private const val MAX_TAKE_BACK_MS = 10_000L

        /**
         * Marks ([marks]) as the string stored with the session — see [decodeMarks].
         * Kept next to the decoder so the two directions agree about the separator.
         */
        fun encodeMarks(marks: List<Int>): String = marks.joinToString(",")

        /** From a session column; entries that are not numbers are skipped. */
        fun decodeMarks(text: String): List<Int> = text.split(',').mapNotNull { it.trim().toIntOrNull() }
        /**
         * Starting needs more than 0.8 m/s and stopping less than 0.5 m/s; speeds in between keep
         * the current state.
         */
        const val MOVE_SPEED_MPS = 0.8
        const val STOP_SPEED_MPS = 0.5
        /** Distance from the stop point needed to resume on speed. */
        const val RESUME_METERS = 10.0
        const val SPEED_WINDOW_MS = 10_000L
        private const val MIN_SPAN_MS = 2_000L
        private const val STILL_METERS = 3.0
    }

    // --- session life cycle ------------------------------------------------

    /**
     * Arms the recorder for a segment that is about to be recorded.
     *
     * With [newSegment] the filter is restarted and the speed window cleared; without
     * it both are kept. The route, distance, moving time and marks are kept either way.
     */
    fun start(nowMs: Long, newSegment: Boolean = true) {
        if (newSegment) {
            filter.start(nowMs)
            recent.clear()
        }
        lastTickMs = nowMs
        // Steps from before this start must not count as a resume.
        lastStepMs = null
        slowSinceMs = null
        moving = false
        stoppedAtMs = nowMs
        // Resuming on speed then needs RESUME_METERS away from where the last segment ended.
        stopPoint = _route.lastOrNull()
    }

    /**
     * Stops the clock between segments and opens a break, so the next fix adds no
     * leg from the last route point.
     */
    fun pause() {
        // With no last tick, the first tick after resuming credits no time for the paused span.
        lastTickMs = null
        pendingBreak = true
    }

    /**
     * Advances the clock to [nowMs]. The clock only moves forward from its last reading,
     * so an older timestamp is a zero-length step. While moving, the forward gap since
     * the last tick, capped at [MAX_TICK_GAP_MS], is added to [movingMillis].
     */
    fun tick(nowMs: Long) {
        val from = lastTickMs
        lastTickMs = if (from == null) nowMs else maxOf(nowMs, from)
        updateSpeed(nowMs)
        updateState(nowMs)
        // Only forward time is counted.
        if (from != null && moving && nowMs > from) {
            movingMillis += (nowMs - from).coerceAtMost(MAX_TICK_GAP_MS)
        }
    }

    /**
     * [sessionSteps] is the step count of the session; the recorder only notes when it
     * grew since the last report.
     */
    fun onSteps(sessionSteps: Int, nowMs: Long) {
        // A count that drops is not a step, but it becomes the new baseline.
        if (sessionSteps > steps) lastStepMs = nowMs
        steps = sessionSteps
        updateState(nowMs)
    }

    /**
     * Feeds one GPS fix. Returns the accepted point, or null if the filter rejected it.
     */
    fun onFix(fix: GpsFix): TrackPoint? {
        val result = filter.process(fix)
        return when (result) {
            is LocationFilter.Result.Accepted -> {
                val p = result.point
                lastRaw = fix
                if (stopPoint == null && !moving) stopPoint = p
                recent.addLast(p)
                // Keep the clock current with the fix's own time.
                tick(p.timeMs)
                // A pending resumeFrom replaces the last route point as the leg's start, so a
                // resume on speed also counts the stretch walked away from the stop point.
                val previous = resumeFrom ?: _route.lastOrNull()
                // Moving is read after the tick, so the fix that causes the resume already adds
                // its own leg.
                if (previous != null && moving && !pendingBreak) addDistance(Geo.meters(previous, p))
                if (moving) resumeFrom = null
                pendingBreak = false
                _route.add(p)
                p
            }
            else -> null
        }
    }

    /**
     * Closes the route: while moving, adds the distance from the last route point to
     * the raw fix it was made from.
     */
    fun finish() {
        val end = _route.lastOrNull() ?: return
        val proof = lastRaw ?: return
        // Only when the last route point and the last accepted raw fix share a time; it adds the
        // offset between their two positions.
        if (moving && proof.timeMs == end.timeMs) addDistance(Geo.meters(end.lat, end.lng, proof.lat, proof.lng))
    }

    /**
     * Records [meters] travelled over [movingMs] *between GPS fixes*, credited in
     * pieces of at most [MARK_METERS] so each mark gets the moving second it fell on.
     */
    fun addGap(meters: Double, movingMs: Long) {
        // When neither is positive nothing changes and no break is opened.
        if (meters <= 0 && movingMs <= 0) return
        val total = movingMs.coerceAtLeast(0)
        if (meters <= 0) {
            movingMillis += total
        } else {
            // Credit the time alongside each piece of distance, so a mark crossed in the
            // gap is stamped with its share of the gap's time.
            val parts = kotlin.math.ceil(meters / MARK_METERS).toInt().coerceAtLeast(1)
            var banked = 0L
            for (n in 1..parts) {
                // Cumulative integer shares keep the parts summing to the whole gap: 1000 ms over
                // 3 parts bills 333, 666, 1000, so the pieces are 333, 333 and 334.
                val billed = n * total / parts
                movingMillis += billed - banked
                banked = billed
                addDistance(meters / parts)
            }
        }
        // The gap already holds this distance, so the next fix must not add a leg for it again.
        pendingBreak = true
        resumeFrom = null
    }

    // --- distance ----------------------------------------------------------

    private fun addDistance(meters: Double) {
        val before = distanceMeters
        distanceMeters += meters
        // One mark per threshold crossed, stamped with the current moving second.
        var crossed = (before / MARK_METERS).toInt() + 1
        while (crossed * MARK_METERS <= distanceMeters) {
            // Whole seconds, truncated.
            _marks.add((movingMillis / 1000).toInt())
            crossed++
        }
    }

    // --- speed + the walking-versus-stopped call --------------------------

    private fun updateSpeed(nowMs: Long) {
        while (recent.isNotEmpty() && recent.first().timeMs < nowMs - SPEED_WINDOW_MS) {
            recent.removeFirst()
        }
        val first = recent.firstOrNull()
        val last = recent.lastOrNull()
        speedMps = when {
            // A distance over a shorter span is mostly position error, not speed.
            first != null && last != null && last.timeMs - first.timeMs >= MIN_SPAN_MS ->
                Geo.meters(first, last) / ((last.timeMs - first.timeMs) / 1_000.0)
            // Too short a span to average over: keep the previous speed.
            recent.size >= 2 -> speedMps
            else -> 0.0
        }
    }

    /**
     * Time of the earliest recent fix within [STILL_METERS] of the newest one, going
     * back until a fix lies farther away; [nowMs] when there are no fixes.
     */
    private fun stillSince(nowMs: Long): Long {
        val newest = recent.lastOrNull() ?: return nowMs
        var since = newest.timeMs
        for (i in recent.indices.reversed()) {
            if (Geo.meters(recent[i], newest) > STILL_METERS) return since
            since = recent[i].timeMs
        }
        return since
    }

    private fun updateState(nowMs: Long) {
        val slow = speedMps < STOP_SPEED_MPS
        slowSinceMs = if (!slow) null else (slowSinceMs ?: nowMs)

        // True when no step was ever reported or the last one is 5 s or more old.
        val noSteps = lastStepMs?.let { nowMs - it < NO_STEPS_MS } != true
        if (moving) {
            if (slow && noSteps) {
                // Take back the time spent standing since the last step or since the
                // position stopped changing, whichever is later.
                moving = false
                stoppedAtMs = nowMs
                stopPoint = _route.lastOrNull()
                // With no step on record only the still position decides.
                val dead = maxOf(lastStepMs ?: Long.MIN_VALUE, stillSince(nowMs))
                // Never takes back more than 10 s or more than has been counted, so movingMillis
                // stays non-negative. Example: a stop seen at 60 s, still since 52 s and last step
                // at 50 s takes back 8 s.
                val trim = (nowMs - dead).coerceIn(0, minOf(MAX_TAKE_BACK_MS, movingMillis))
                movingMillis -= trim
            }
        } else {
            // Only steps after the stop count, so the steps that were still arriving while
            // stopping cannot restart it.
            val stepped = lastStepMs?.takeIf { it > stoppedAtMs }
            val here = recent.lastOrNull()
            // With no stop point, any recent fix counts as away; with no recent fixes, never away.
            val away = stopPoint?.let { s -> here?.let { Geo.meters(s, it) > RESUME_METERS } } ?: (here != null)
            if ((speedMps > MOVE_SPEED_MPS && away) || stepped != null) {
                moving = true
                // A resume on speed lets the next fix measure its leg from the stop point.
                if (countResumeGap && stepped == null) resumeFrom = stopPoint
            }
        }
    }

}
