/*
 * Runs one outdoor cardio session, with a state machine gating every input so that GPS fixes, step
 * counts, speed, step events and acceleration only reach the track recorder, pace tracker,
 * walk/run classifier and speed split while ACTIVE. transitionTo keeps the wall-clock bookkeeping
 * (start time, accumulated pause, heartbeat) in step with starting, pausing and finishing the
 * recorder. tick is the periodic driver: it advances moving time and appends one walk/run sample
 * to a queue that callers drain. Steps are kept as an offset from a cumulative pedometer baseline,
 * and markInterruptionGap followed by processSteps estimates the steps missed during an
 * interruption. exportState and restoreState carry all of this through ActiveSessionData.
 */
package com.obdero.fitnessapp.service

import com.obdero.fitnessapp.calories.SpeedSplit
import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.track.GpsFix
import com.obdero.fitnessapp.track.Segment
import com.obdero.fitnessapp.track.SegmentKind
import com.obdero.fitnessapp.track.SessionSegments
import com.obdero.fitnessapp.track.TrackRecorder
import com.obdero.fitnessapp.track.WalkRunClassifier
import com.obdero.fitnessapp.track.WalkRunSecond

/**
 * Orchestration engine for outdoor cardio tracking.
 */
class OutdoorCardioEngine(
    initialState: OutdoorSessionState = OutdoorSessionState.IDLE,
    initialPauseReason: PauseReason? = null
) {
    /**
     * Sole holder of the session state; state and pauseReason only read from it, and transitionTo
     * changes it.
     */
    val stateMachine = SessionStateMachine(initialState, initialPauseReason)

    val state: OutdoorSessionState get() = stateMachine.state
    val pauseReason: PauseReason? get() = stateMachine.pauseReason

    // --- Session State Fields ---
    var startTimeMillis: Long = 0L
        private set
    /**
     * Sum of closed pauses only; an open pause lives in lastPauseStartMillis until resume or end
     * adds it here, and fillGap subtracts estimated moving time back out.
     */
    var totalPausedMillis: Long = 0L
        private set
    var lastPauseStartMillis: Long? = null
        private set
    /**
     * Moved by every transition, tick, updateHeartbeat and accepted fix; once ENDED it is the end
     * time used by getDurationMillis, and restoreState restarts the recorder at it.
     */
    var lastHeartbeatMillis: Long = 0L
        private set

    // --- Recorders & Trackers ---
    private var recorder = TrackRecorder()
    private var currentPace = com.obdero.fitnessapp.track.CurrentPace()
    private var classifier = WalkRunClassifier()
    /**
     * Gets one entry per ACTIVE tick and one per filled gap; tick trims it to MAX_QUEUED_LOG by
     * dropping the oldest entries.
     */
    private val walkRunQueue = kotlin.collections.ArrayDeque<WalkRunSecond>()
    var lastWalkRunSecond: WalkRunSecond? = null
        private set

    val segmentKind: SegmentKind get() = classifier.kind
    var manualKind: SegmentKind?
        get() = classifier.manual
        set(value) { classifier.manual = value }

    val distanceMeters: Double get() = recorder.distanceMeters
    val movingMillis: Long get() = recorder.movingMillis
    val movingSec: Int get() = (movingMillis / 1000L).toInt()
    val splitMarks: List<Int> get() = recorder.marks
    /**
     * PAUSED counts as not stopped; only an ACTIVE session whose recorder reports no movement is
     * stopped.
     */
    val isStopped: Boolean get() = state == OutdoorSessionState.ACTIVE && !recorder.moving
    val currentPaceSecPerMeter: Double? get() = currentPace.value

    /**
     * Snapshot then clear, so each queued sample is handed out once.
     */
    fun drainWalkRunLog(): List<WalkRunSecond> {
        val result = walkRunQueue.toList()
        walkRunQueue.clear()
        return result
    }

    /**
     * Classifier segments are fitted to the current moving seconds and distance before calories
     * are added using stride and weight.
     */
    fun segments(): List<Segment> = withCalories(classifier.segments())

    fun withCalories(segments: List<Segment>): List<Segment> =
        SessionSegments.withCalories(
            SessionSegments.fitTo(segments, movingSec, distanceMeters),
            strideM, weightKg
        )

    fun onGpsSpeed(speed: Double?, speedAccuracy: Double?, accuracy: Double) {
        if (state == OutdoorSessionState.ACTIVE) classifier.onFix(speed, speedAccuracy, accuracy)
    }

    fun onStepEvent(stepMs: Long, delayMs: Long) {
        if (state == OutdoorSessionState.ACTIVE) classifier.onStep(stepMs, delayMs)
    }

    fun onAccel(magnitude: Double) {
        if (state == OutdoorSessionState.ACTIVE) classifier.onAccel(magnitude)
    }

    // --- Step & Weight Settings ---
    var sessionSteps: Int = 0
        private set
    /**
     * Cumulative pedometer reading that equals zero session steps; null until the first reading
     * after start or after markInterruptionGap, and while null stepsOrNull reports no steps.
     */
    var stepBaseline: Float? = null
        private set
    var weightKg: Double = UserProfileDefaults.DEFAULT_WEIGHT_KG
    var strideM: Double = UserProfileDefaults.DEFAULT_STRIDE_LENGTH_M
    /**
     * Set by markInterruptionGap and consumed by the next processSteps call.
     */
    private var pendingGap: PendingGap? = null

    // --- Activity Time and Split calculation ---
    private var speedSplit = SpeedSplit()
    fun getRunningMeters(): Double = speedSplit.runningMetersNow()
    /**
     * Running total of meters credited by fillGap estimates.
     */
    var stepGapMeters: Double = 0.0
        private set

    // Path points are only accessed while holding the list's own lock
    private val _pathPoints = mutableListOf<CardioPoint>()
    fun getPathPoints(): List<CardioPoint> = synchronized(_pathPoints) { _pathPoints.toList() }
    fun getRoutePoints(): List<CardioPoint> = getPathPoints()
    fun getPathSize(): Int = synchronized(_pathPoints) { _pathPoints.size }
    /**
     * A from at or past the end gives an empty list, a negative from is clamped to 0, and the copy
     * is taken under the lock.
     */
    fun pathSince(from: Int): List<CardioPoint> = synchronized(_pathPoints) {
        if (from >= _pathPoints.size) emptyList()
        else _pathPoints.subList(from.coerceAtLeast(0), _pathPoints.size).toList()
    }

    var lastPointTimestamp: Long? = null
        private set

    private val lastPathPoint: CardioPoint? get() = synchronized(_pathPoints) { _pathPoints.lastOrNull() }

    companion object {
        const val MIN_ACCURACY_METERS = 25f
        private const val LEARN_MIN_STEPS = 300
        private const val LEARN_MIN_METERS = 200.0
        private const val LEARN_MIN_MOVING_MS = 2 * 60_000L
        private const val MIN_STRIDE_M = 0.4
        private const val MAX_STRIDE_M = 1.6
        private const val MIN_CADENCE = 0.8
        /**
         * Upper bound in steps per second; a 60 s gap caps the estimate at 210 steps.
         */
        const val MAX_GAP_CADENCE = 3.5
        const val DEFAULT_CADENCE = 1.7
        private const val MAX_QUEUED_LOG = 120
    }

    /**
     * Safe state transition wrapper handling session timing calculations.
     */
    fun transitionTo(newState: OutdoorSessionState, reason: PauseReason? = null, timestamp: Long = System.currentTimeMillis()): Boolean {
        val oldState = stateMachine.state
        // A rejected transition changes no timing fields and returns false.
        if (!stateMachine.transitionTo(newState, reason)) return false

        when (newState) {
            OutdoorSessionState.ACTIVE -> {
                if (oldState == OutdoorSessionState.PAUSED) {
                    // Resuming from pause
                    lastPauseStartMillis?.let { pauseStart ->
                        if (timestamp > pauseStart) {
                            totalPausedMillis += (timestamp - pauseStart)
                        }
                    }
                    lastPauseStartMillis = null
                    recorder.start(timestamp)
                } else if (oldState == OutdoorSessionState.IDLE || oldState == OutdoorSessionState.WAITING_FOR_GPS || oldState == OutdoorSessionState.COUNTDOWN) {
                    // Starting fresh active session
                    if (startTimeMillis == 0L) {
                        startTimeMillis = timestamp
                    }
                    recorder.start(timestamp)
                }
                lastHeartbeatMillis = timestamp
            }
            OutdoorSessionState.PAUSED -> {
                if (oldState == OutdoorSessionState.ACTIVE) {
                    // Pausing from active
                    recorder.tick(timestamp) // capture moving elapsed up to this point
                    recorder.pause()
                    // Opens the pause that a later resume or end closes.
                    lastPauseStartMillis = timestamp
                }
                lastHeartbeatMillis = timestamp
            }
            OutdoorSessionState.ENDED -> {
                // Ending from PAUSED closes the open pause so the final duration excludes it.
                if (oldState == OutdoorSessionState.PAUSED) {
                    lastPauseStartMillis?.let { pauseStart ->
                        if (timestamp > pauseStart) {
                            totalPausedMillis += (timestamp - pauseStart)
                        }
                    }
                    lastPauseStartMillis = null
                } else if (oldState == OutdoorSessionState.ACTIVE) {
                    recorder.tick(timestamp)
                }
                // Recorder is finished whatever state the machine allowed the end from.
                recorder.finish()
                lastHeartbeatMillis = timestamp
            }
            else -> {
                lastHeartbeatMillis = timestamp
            }
        }
        return true
    }

    fun updateHeartbeat(now: Long = System.currentTimeMillis()) {
        lastHeartbeatMillis = now
    }

    fun tick(now: Long = System.currentTimeMillis()) {
        lastHeartbeatMillis = now
        if (state != OutdoorSessionState.ACTIVE) return

        // Recorder advances first so pace and classifier see this tick's moving time and distance.
        recorder.tick(now)
        currentPace.update(recorder.movingMillis, recorder.distanceMeters, recorder.moving)
        val wrSecond = classifier.update(recorder.movingMillis, recorder.distanceMeters, stepsOrNull(), now)
        lastWalkRunSecond = wrSecond
        walkRunQueue.addLast(wrSecond)
        while (walkRunQueue.size > MAX_QUEUED_LOG) walkRunQueue.removeFirst()
    }

    fun getDurationMillis(now: Long = System.currentTimeMillis()): Long {
        // Zero until a session has actually started.
        if (state == OutdoorSessionState.IDLE || state == OutdoorSessionState.WAITING_FOR_GPS || state == OutdoorSessionState.COUNTDOWN || startTimeMillis == 0L) {
            return 0L
        }
        val currentPauseDuration = if (state == OutdoorSessionState.PAUSED && lastPauseStartMillis != null) {
            maxOf(0L, now - lastPauseStartMillis!!)
        } else 0L

        val effectivePaused = totalPausedMillis + currentPauseDuration
        // ENDED uses the heartbeat that transitionTo set to the end timestamp, freezing the value;
        // e.g. start 1000, end 61000, 10000 paused gives 50000 ms.
        val endTime = if (state == OutdoorSessionState.ENDED) lastHeartbeatMillis else now
        return maxOf(0L, endTime - startTimeMillis - effectivePaused)
    }

    fun getElapsedSec(now: Long = System.currentTimeMillis()): Int {
        return (getDurationMillis(now) / 1000L).toInt()
    }

    fun processLocation(fix: CardioLocationFix): Boolean {
        if (state != OutdoorSessionState.ACTIVE) return false

        val beforeDist = recorder.distanceMeters
        // Taken before the fix is added, so it is the previous point's time.
        val prevPointTime = lastPathPoint?.timestamp

        val point = recorder.onFix(GpsFix(fix.latitude, fix.longitude, fix.accuracy, fix.timestamp))
        if (point != null) {
            val delta = recorder.distanceMeters - beforeDist
            // Distance and duration reach speedSplit only when distance grew and an earlier path
            // point exists; the first point only seeds the path.
            if (delta > 0.0 && prevPointTime != null) {
                val durSec = (point.timeMs - prevPointTime) / 1000.0
                speedSplit.add(delta, durSec)
            }
            synchronized(_pathPoints) {
                _pathPoints.add(CardioPoint(point.lat, point.lng, point.timeMs, stepsOrNull()))
            }
            lastPointTimestamp = fix.timestamp
            // Heartbeat never moves backward on an older fix.
            lastHeartbeatMillis = maxOf(lastHeartbeatMillis, fix.timestamp)
            return true
        }
        return false
    }

    fun processSteps(cumulativeSteps: Float, now: Long = System.currentTimeMillis()): Int {
        if (state != OutdoorSessionState.ACTIVE) return sessionSteps

        var baseline = stepBaseline
        val pending = pendingGap
        // First reading after an interruption: steps counted past the old baseline beyond those
        // already recorded become the gap, clamped to 0..cap. E.g. old baseline 1000, sessionSteps
        // 500, reading 1700 gives 200; a 60 s gap caps at 210, so 200 steps are filled and the new
        // baseline is 1000. With no old baseline nothing is filled.
        if (baseline == null && pending != null) {
            pendingGap = null
            val before = pending.baseline?.let { (cumulativeSteps - it - sessionSteps).toInt() } ?: 0
            val cap = (maxOf(0L, pending.resumeMs - pending.startMs) / 1000.0 * MAX_GAP_CADENCE).toInt()
            val gap = before.coerceIn(0, cap)
            baseline = cumulativeSteps - sessionSteps - gap
            stepBaseline = baseline
            if (gap > 0) fillGap(gap, pending.resumeMs - pending.startMs, now)
            return sessionSteps
        }

        // First reading anchors the baseline so the current sessionSteps is kept and no steps are
        // added.
        if (baseline == null) {
            stepBaseline = cumulativeSteps - sessionSteps
            return sessionSteps
        }

        if (cumulativeSteps < baseline) {
            // Pedometer reset or garbage reading. Re-anchor baseline.
            val newBaseline = cumulativeSteps - sessionSteps
            stepBaseline = newBaseline
            // Evaluates to the existing sessionSteps, so the count holds across the re-anchor.
            sessionSteps = maxOf(0, (cumulativeSteps - newBaseline).toInt())
        } else {
            sessionSteps = maxOf(0, (cumulativeSteps - baseline).toInt())
        }

        recorder.onSteps(sessionSteps, now)
        return sessionSteps
    }

    fun calculateCalories(now: Long = System.currentTimeMillis()): Double {
        val segs = segments()
        // Falls back to the speed split estimate only when the fitted segment list is empty.
        return if (segs.isNotEmpty()) {
            segs.sumOf { it.kcal }
        } else {
            speedSplit.kcal(distanceMeters, weightKg)
        }
    }

    fun calculateAvgPace(): Double {
        // Seconds per meter over moving time, e.g. 300000 ms over 1000 m gives 0.3; 0 when no
        // distance.
        return if (distanceMeters > 0) movingMillis / 1000.0 / distanceMeters else 0.0
    }

    // --- PERSISTENCE & EXPORT ---
    fun exportState(): ActiveSessionData {
        // isRunning covers ACTIVE and PAUSED; both point lists come from getPathPoints, and
        // segments are exported from the classifier without calories.
        return ActiveSessionData(
            isRunning = state == OutdoorSessionState.ACTIVE || state == OutdoorSessionState.PAUSED,
            sessionStartTime = startTimeMillis,
            distanceMeters = distanceMeters,
            steps = sessionSteps,
            baselineSteps = stepBaseline,
            weightKg = weightKg,
            runningMeters = getRunningMeters(),
            movingMillis = movingMillis,
            splitMarks = splitMarks,
            lastPointTimestamp = lastPointTimestamp,
            pathPoints = getPathPoints(),
            routePoints = getPathPoints(),
            state = state,
            pauseReason = pauseReason,
            totalPausedMillis = totalPausedMillis,
            lastPauseStartMillis = lastPauseStartMillis,
            lastHeartbeatMillis = lastHeartbeatMillis,
            segments = classifier.segments(),
            manualKind = manualKind,
            stepGapMeters = stepGapMeters
        )
    }

    /**
     * Pauses the recorder and drops the baseline so the next reading re-anchors; a gap is kept
     * only when estimateFromSteps is set and resumeMs is after startMs, carrying the old baseline.
     */
    fun markInterruptionGap(startMs: Long = 0L, resumeMs: Long = 0L, estimateFromSteps: Boolean = false) {
        recorder.pause()
        pendingGap = if (estimateFromSteps && resumeMs > startMs) PendingGap(startMs, resumeMs, stepBaseline) else null
        stepBaseline = null
    }

    private fun fillGap(steps: Int, gapMs: Long, now: Long) {
        // Stride is learned from session distance per step after 300 steps and 200 m, clamped to
        // 0.4 to 1.6 m, otherwise the configured strideM.
        val stride = if (sessionSteps >= LEARN_MIN_STEPS && distanceMeters >= LEARN_MIN_METERS) {
            (distanceMeters / sessionSteps).coerceIn(MIN_STRIDE_M, MAX_STRIDE_M)
        } else {
            this.strideM
        }

        // Cadence in steps per second of moving time is learned after 300 steps and 2 minutes
        // moving, otherwise DEFAULT_CADENCE.
        val cadence = if (sessionSteps >= LEARN_MIN_STEPS && movingMillis >= LEARN_MIN_MOVING_MS) {
            (sessionSteps / (movingMillis / 1000.0)).coerceIn(MIN_CADENCE, MAX_GAP_CADENCE)
        } else {
            DEFAULT_CADENCE
        }

        val meters = steps * stride
        // Credited moving time is the lesser of the gap and steps over cadence; 200 steps at 1.7
        // gives 117647 ms, so a 60000 ms gap credits 60000.
        val gapMoving = minOf(gapMs.coerceAtLeast(0L), (steps / cadence * 1000).toLong())

        sessionSteps += steps
        recorder.addGap(meters, gapMoving)
        recorder.onSteps(sessionSteps, now)
        // Credited moving time leaves the paused total, floored at 0.
        totalPausedMillis = (totalPausedMillis - gapMoving).coerceAtLeast(0L)
        stepGapMeters += meters
        walkRunQueue.addLast(classifier.addGap(recorder.movingMillis, recorder.distanceMeters, sessionSteps, now))
    }

    fun restoreState(data: ActiveSessionData) {
        stateMachine.restore(data.state, data.pauseReason)
        startTimeMillis = data.sessionStartTime
        totalPausedMillis = data.totalPausedMillis
        lastPauseStartMillis = data.lastPauseStartMillis
        lastHeartbeatMillis = data.lastHeartbeatMillis

        recorder = TrackRecorder(
            distanceMeters = data.distanceMeters,
            movingMillis = data.movingMillis,
            marks = data.splitMarks
        )

        // Pace starts empty, while the walk/run queue and lastWalkRunSecond are left as they were.
        currentPace = com.obdero.fitnessapp.track.CurrentPace()
        classifier = WalkRunClassifier(segments = data.segments, manual = data.manualKind)
        sessionSteps = data.steps
        stepBaseline = data.baselineSteps
        weightKg = data.weightKg

        speedSplit = SpeedSplit(runningMeters = data.runningMeters)
        lastPointTimestamp = data.lastPointTimestamp
        stepGapMeters = data.stepGapMeters
        pendingGap = null

        synchronized(_pathPoints) {
            _pathPoints.clear()
            _pathPoints.addAll(data.pathPoints)
        }

        // The restored recorder starts out paused at the last heartbeat
        recorder.start(data.lastHeartbeatMillis)
        recorder.pause()
    }

    /**
     * Steps are reported only while a baseline is anchored.
     */
    private fun stepsOrNull(): Int? = if (stepBaseline != null) sessionSteps else null

    /**
     * Interruption bounds plus the baseline in force before it.
     */
    private class PendingGap(val startMs: Long, val resumeMs: Long, val baseline: Float?)
}
