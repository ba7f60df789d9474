/*
 * Records an outdoor session as a sticky foreground service. handleStartCommand routes intent
 * actions to start, resume, pause, stop, discard or segment tagging. START and RESUME open the
 * signed-in repository and create or load the unfinished row; beginRecording then attaches the
 * GPS, step and accelerometer listeners and a one-second tick. OutdoorCardioEngine holds the live
 * figures, while fixes are also buffered as raw and route points, and every SAVE_EVERY_SEC seconds
 * persist drains the buffers and the walk/run log into the database under dbMutex. Every session
 * ends through stopTrackingSession or finishTracking, which reset the tracking state, release the
 * notification slot and stop the service.
 */
package com.obdero.fitnessapp.service

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.data.ActiveOutdoorSession
import com.obdero.fitnessapp.data.ActiveRoutePoint
import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.RawRoutePoint
import com.obdero.fitnessapp.data.RoutePoint
import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.data.WalkRunLogEntry
import com.obdero.fitnessapp.notifications.OngoingNotification
import com.obdero.fitnessapp.notifications.SessionLine
import com.obdero.fitnessapp.steps.StepCounterService
import com.obdero.fitnessapp.track.Segment
import com.obdero.fitnessapp.track.SegmentKind
import com.obdero.fitnessapp.track.SessionSegments
import com.obdero.fitnessapp.track.TrackRecorder
import com.obdero.fitnessapp.track.WalkRunClassifier
import com.obdero.fitnessapp.ui.cardio.CardioUtils
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint

/**
 * The foreground location service that records an outdoor session. Commands arrive as intent
 * actions (see [handleStartCommand]); fixes come from the platform [LocationManager], steps from
 * the step sensors. The running session is kept in the database as it goes (the active row, its
 * route and raw points, the walk/run log), so a session the system cuts short can be resumed or
 * ended later ([CardioSessionRecovery]); at the end it is saved as a [CardioSession] or discarded.
 * [CardioTrackingState] carries the live figures to the screen.
 */
class CardioTrackingService : Service() {

    /**
     * The scope runs on the main dispatcher, the same thread the location listener is registered
     * on. SupervisorJob keeps one failing child from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main + CoroutineErrorHandler(this))
    /**
     * A fresh engine replaces this one on every start and resume, so no figures carry over from an
     * earlier session.
     */
    internal var engine = OutdoorCardioEngine()
    /**
     * Serialises the row insert, the periodic saves, reading the log, the final save and the
     * delete.
     */
    internal val dbMutex = Mutex()
    internal lateinit var cardioRepository: CardioRepository
    /**
     * Null before the row exists and after the session ends; persist does nothing while it is
     * null.
     */
    internal var activeSessionDbId: Long? = null
    internal var settings = AppSettings()

    /**
     * The default until a START or a resumed row sets the kind.
     */
    private var activityKind = "running"
    // A START is being set up; a second one is ignored.
    private var starting = false
    private var tickJob: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Every fix, accepted or not, waits here until the next persist.
     */
    private val rawBuffer = mutableListOf<RawRoutePoint>()
    /**
     * The path points that fixes added wait here until the next persist.
     */
    private val routeBuffer = mutableListOf<ActiveRoutePoint>()
    /**
     * Path sizes at which a resume began, sent to the screen state with each publish.
     */
    private val pathBreaks = mutableListOf<Int>()

    private val locationListener = LocationListener { onLocation(it) }
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) = onSensor(event)
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }

    override fun onCreate() {
        super.onCreate()
        // The channels must exist before goForeground posts on them.
        OngoingNotification.createChannels(this)
        // Keeps the settings current for the service's lifetime; cancelling the scope in onDestroy
        // ends the collection.
        scope.launch { collectSettings(application as FitnessApplication) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        handleStartCommand(
            intent?.action, intent?.getStringExtra("activity_kind"), startId, intent?.getStringExtra("segment_kind"),
        )
        // A session killed with the process is picked up again in handleStickyRestart.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The listeners and the wake lock are not tied to the scope, so they are released
        // explicitly before the scope is cancelled.
        stopInputs()
        scope.cancel()
        super.onDestroy()
    }

    /** Starts a new session of [kind]; a second START while one runs is ignored. */
    internal fun startTracking(kind: String) {
        // starting covers the time before beginRecording sets isTracking. Without it, a repeated
        // START in that window could begin a second session.
        if (isTracking || starting) return
        starting = true
        activityKind = kind
        // Called before anything suspends, so the service takes its foreground notification right
        // after the start request.
        goForeground()
        scope.launch {
            // finally clears starting even when startSession fails or is cancelled.
            try { startSession(kind) } finally { starting = false }
        }
    }

    private suspend fun startSession(kind: String) {
        // With no account signed in, finishTracking gets a null id, so nothing is deleted, but the
        // state is still reset and the service stops.
        if (!openRepository()) return finishTracking(null, 0L, "not signed in")
        val now = System.currentTimeMillis()
        engine = OutdoorCardioEngine()
        applyProfile()
        engine.transitionTo(OutdoorSessionState.ACTIVE, timestamp = now)
        // activeRow(0L) exports the engine that was just made ACTIVE, and the returned id replaces
        // the 0L placeholder. A failed insert is reported, the service winds down, and startFailed
        // is returned.
        val id = runCatching {
            dbMutex.withLock { cardioRepository.createUnfinishedSession(activeRow(0L)) }
        }.getOrElse { e ->
            // Another unfinished session still waits to be resumed or ended.
            reportError("start", e)
            finishTracking(null, now, "start refused")
            return CardioTrackingState.startFailed()
        }
        activeSessionDbId = id
        TrackingDiagnostics.setTrackingSession(this@CardioTrackingService, id)
        CardioTrackingState.startNewSession(kind)
        beginRecording()
    }

    /** Continues the interrupted session left in the database, from a user's RESUME. */
    internal fun resumeInterruptedSession() {
        // Foreground first, before the database read suspends.
        goForeground()
        scope.launch {
            // With no signed-in account, or no unfinished row, the service winds down with nothing
            // deleted.
            val row = if (openRepository()) cardioRepository.getUnfinishedSession() else null
            if (row == null) finishTracking(null, 0L, "nothing to resume") else resume(row)
        }
    }

    /**
     * The system restarted the service after killing it: a session that was recording goes on,
     * with the gap filled from the steps; anything else leaves the service stopped.
     */
    internal fun handleStickyRestart(startId: Int) {
        // A null-action start that arrives while a session is recording is ignored.
        if (isTracking) return
        scope.launch {
            val row = if (openRepository()) cardioRepository.getUnfinishedSession() else null
            // Only a row that CardioSessionRecovery says was recording is resumed.
            // stopSelf(startId) stops the service only if no newer start request has arrived.
            if (row == null || !CardioSessionRecovery.wasTrackingWhenStopped(row)) {
                stopSelf(startId)
                return@launch
            }
            goForeground()
            resume(row)
            CardioSessionRecovery.showTrackingResumedNotification(this@CardioTrackingService)
        }
    }

    internal fun pauseTracking(reason: PauseReason) {
        // transitionTo returns false when the engine refuses the move, and then nothing is
        // published or saved.
        if (!engine.transitionTo(OutdoorSessionState.PAUSED, reason)) return
        publish(notify = true)
        scope.launch { persist() }
    }

    internal fun resumeTracking() {
        if (engine.state != OutdoorSessionState.PAUSED) return
        // Records where the path stood, so the route drawn after resuming starts a new line. With
        // 40 points recorded, 40 is added.
        pathBreaks += engine.getPathSize()
        engine.transitionTo(OutdoorSessionState.ACTIVE)
        publish(notify = true)
        scope.launch { persist() }
    }

    /** Tags the current segment; null returns it to the automatic walk/run call. */
    internal fun setManualKind(kind: SegmentKind?) {
        engine.manualKind = kind
        // No notification update, because the session card carries no segment kind.
        publish(notify = false)
    }

    /** Ends the session: saved when [save] and not too short and empty, else discarded. */
    internal fun stopTracking(startId: Int, save: Boolean) {
        // With nothing recording, STOP or DISCARD only stops this start request.
        if (!isTracking) {
            stopSelf(startId)
            return
        }
        // Inputs stop first, so no fix, step or tick changes the figures while the end is being
        // saved.
        stopInputs()
        scope.launch {
            engine.tick()
            engine.transitionTo(OutdoorSessionState.ENDED)
            // This last persist writes the ENDED row and whatever is left in the buffers, before
            // the row is finalized or deleted.
            persist()
            val dbId = activeSessionDbId
            val start = engine.startTimeMillis
            val durationSec = engine.getElapsedSec()
            // DISCARD always deletes the row; STOP deletes it only when SessionRules finds the
            // session too short and empty.
            if (!save || SessionRules.isTooShortAndEmpty(durationSec, engine.sessionSteps, engine.distanceMeters)) {
                finishTracking(dbId, start, if (save) "too short, discarded" else "discarded")
            } else {
                stopTrackingSession(
                    dbId, start, engine.segments(), engine.calculateCalories(), durationSec,
                    engine.distanceMeters, engine.sessionSteps, engine.movingSec, "saved",
                )
            }
        }
    }

    /** Notes the session's end in the diagnostics, with how often the system killed it. */
    internal fun logSessionResult(id: Long, start: Long, result: String) {
        val kills = TrackingDiagnostics.systemKills(this, id, start)
        TrackingDiagnostics.recordSessionResult(this, id, if (kills > 0) "$result after $kills system kill(s)" else result)
    }

    /** Gives the notification slot back (to the daily card while the step service runs). */
    internal fun releaseNotification() {
        // DETACH leaves the current card posted instead of removing it, so endSession can replace
        // it with the daily card or cancel it.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
        OngoingNotification.endSession(this, StepCounterService.running)
    }

    internal fun reportError(where: String, error: Throwable) {
        TrackingDiagnostics.recordError(this, where, error)
    }

    // The signed-in account's repository; false when nobody is signed in.
    private fun openRepository(): Boolean {
        // The repository is read again on each start or resume, so it follows whichever account is
        // signed in at that moment.
        cardioRepository = (application as FitnessApplication).signedInSession()?.cardioRepository ?: return false
        return true
    }

    private suspend fun applyProfile() {
        val profile = (application as FitnessApplication).signedInSession()?.userProfileRepository?.getProfile()
        // With no profile, or no signed-in account, the default weight and stride apply.
        engine.weightKg = profile?.weightKg ?: UserProfileDefaults.DEFAULT_WEIGHT_KG
        engine.strideM = profile?.strideLengthM ?: UserProfileDefaults.DEFAULT_STRIDE_LENGTH_M
    }

    private suspend fun resume(row: ActiveOutdoorSession) {
        val points = cardioRepository.getActiveRoutePoints(row.id)
        val path = points.map { CardioPoint(it.lat, it.lng, it.timestamp, it.steps) }
        // A row that was never paused counts as paused from its last heartbeat, the last moment it
        // was known to be recording.
        val pausedAt = row.lastPauseStartMillis ?: row.lastHeartbeatMillis
        engine = OutdoorCardioEngine()
        // applyProfile runs before restoreState, because the restored data takes its weight from
        // engine.weightKg.
        applyProfile()
        // The route and the path are both rebuilt from the stored route points, and the engine
        // restarts in PAUSED with reason RECOVERED. The move to ACTIVE below then ends that pause
        // at now.
        engine.restoreState(
            ActiveSessionData(
                sessionStartTime = row.startTimeMillis, distanceMeters = row.distanceMeters, steps = row.sessionSteps,
                baselineSteps = row.stepBaseline, weightKg = engine.weightKg, runningMeters = row.runningMeters,
                movingMillis = row.movingMillis, splitMarks = TrackRecorder.decodeMarks(row.splitMarks),
                lastPointTimestamp = path.lastOrNull()?.timestamp, pathPoints = path, routePoints = path,
                state = OutdoorSessionState.PAUSED, pauseReason = PauseReason.RECOVERED,
                totalPausedMillis = row.totalPausedMillis, lastPauseStartMillis = pausedAt,
                lastHeartbeatMillis = row.lastHeartbeatMillis, segments = SessionSegments.decode(row.segments),
                stepGapMeters = row.stepGapMeters,
            ),
        )
        val now = System.currentTimeMillis()
        // The steps taken while nothing recorded fill the gap once the counter reports again.
        engine.markInterruptionGap(pausedAt, now, estimateFromSteps = true)
        engine.transitionTo(OutdoorSessionState.ACTIVE, timestamp = now)
        activityKind = row.activityKind
        activeSessionDbId = row.id
        // The break list starts afresh, with one break at the end of the restored path, so the
        // line drawn after resuming is not joined to it; an empty path needs no break.
        pathBreaks.clear()
        if (path.isNotEmpty()) pathBreaks += path.size
        TrackingDiagnostics.setTrackingSession(this, row.id)
        CardioSessionRecovery.cancelSessionPausedNotification(this)
        CardioTrackingState.startNewSession(activityKind)
        beginRecording()
    }

    /** Fixes, steps, the once-a-second clock and the periodic save. */
    private fun beginRecording() {
        isTracking = true
        try {
            // Without location permission the request throws SecurityException; the error is
            // reported and recording goes on with the step and accelerometer sensors only.
            getSystemService(LocationManager::class.java)!!
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, FIX_INTERVAL_MS, 0f, locationListener, Looper.getMainLooper())
        } catch (e: SecurityException) {
            reportError("location", e)
        }
        val sensors = getSystemService(SensorManager::class.java)!!
        // getDefaultSensor returns null for a sensor the device lacks, and that sensor is skipped.
        listOf(Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_STEP_DETECTOR, Sensor.TYPE_ACCELEROMETER).forEach { type ->
            sensors.getDefaultSensor(type)?.let { sensors.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_NORMAL) }
        }
        // The wake lock is optional. Its six-hour timeout releases it even if stopInputs never
        // runs.
        if (TrackingOptions.wakeLock(this)) {
            wakeLock = getSystemService(PowerManager::class.java)!!
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TheODU:tracking").apply { acquire(WAKE_LOCK_MAX_MS) }
        }
        publish(notify = true)
        // Counts seconds from this recording's start. Every tick refreshes the screen state, and
        // every fifth one (5, 10, 15 s) also reposts the card and saves.
        tickJob = scope.launch {
            var seconds = 0
            while (isActive) {
                delay(1_000)
                engine.tick()
                seconds++
                publish(notify = seconds % SAVE_EVERY_SEC == 0)
                if (seconds % SAVE_EVERY_SEC == 0) persist()
            }
        }
    }

    private fun stopInputs() {
        tickJob?.cancel()
        // Runs on every stop and again in onDestroy. Removing listeners that were never registered
        // changes nothing, and a null wake lock is skipped.
        getSystemService(LocationManager::class.java)?.removeUpdates(locationListener)
        getSystemService(SensorManager::class.java)?.unregisterListener(sensorListener)
        // takeIf isHeld skips a lock whose timeout already released it; releasing a lock that is
        // not held would throw.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
    }

    private fun onLocation(location: Location) {
        val fix = CardioLocationFix(location.latitude, location.longitude, location.accuracy, location.time)
        // The path size before the fix lets pathSince return only the points this fix added.
        val before = engine.getPathSize()
        val accepted = engine.processLocation(fix)
        // Speed and speed accuracy are passed as null when the fix does not carry them.
        engine.onGpsSpeed(
            location.speed.toDouble().takeIf { location.hasSpeed() },
            location.speedAccuracyMetersPerSecond.toDouble().takeIf { location.hasSpeedAccuracy() },
            location.accuracy.toDouble(),
        )
        // Before the row exists, fixes still move the engine, but nothing is buffered.
        val id = activeSessionDbId ?: return
        // Every fix is buffered raw with its accepted flag, whether or not it joined the path.
        rawBuffer += RawRoutePoint(
            activeSessionId = id, lat = fix.latitude, lng = fix.longitude, accuracy = fix.accuracy,
            timestamp = fix.timestamp, accepted = accepted,
        )
        engine.pathSince(before).forEach {
            routeBuffer += ActiveRoutePoint(
                sessionId = id, lat = it.latitude, lng = it.longitude, timestamp = it.timestamp,
                accuracy = fix.accuracy, steps = it.steps,
            )
        }
    }

    private fun onSensor(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_STEP_COUNTER -> engine.processSteps(event.values[0])
            Sensor.TYPE_STEP_DETECTOR -> {
                // Sensor times run on the boot clock; the classifier's on the wall clock.
                val delayMs = (SystemClock.elapsedRealtimeNanos() - event.timestamp) / 1_000_000
                engine.onStepEvent(System.currentTimeMillis() - delayMs, delayMs)
            }
            Sensor.TYPE_ACCELEROMETER -> engine.onAccel(
                sqrt(event.values.sumOf { (it * it).toDouble() }),
            )
        }
    }

    /** Saves what was recorded since the last save, with the session row. */
    private suspend fun persist() {
        val id = activeSessionDbId ?: return
        // The buffers are copied and emptied before the write suspends, so fixes arriving during
        // the write go into the next save.
        val raw = rawBuffer.toList().also { rawBuffer.clear() }
        val route = routeBuffer.toList().also { routeBuffer.clear() }
        val log = engine.drainWalkRunLog().map { WalkRunLogEntry.of(id, it) }
        // The buffers are taken, so the save finishes even when the session stops meanwhile.
        runCatching { withContext(NonCancellable) { dbMutex.withLock { cardioRepository.saveActiveProgress(raw, route, log, activeRow(id)) } } }
            .onFailure { reportError("save progress", it) }
    }

    private fun activeRow(id: Long): ActiveOutdoorSession {
        // Combines the engine's exported state with the service's activity kind; calories are
        // computed fresh on every call.
        val data = engine.exportState()
        return ActiveOutdoorSession(
            id = id, state = data.state.name, pauseReason = data.pauseReason?.name,
            startTimeMillis = data.sessionStartTime, totalPausedMillis = data.totalPausedMillis,
            lastPauseStartMillis = data.lastPauseStartMillis, distanceMeters = data.distanceMeters,
            stepBaseline = data.baselineSteps, sessionSteps = data.steps, calories = engine.calculateCalories(),
            runningMeters = data.runningMeters, movingMillis = data.movingMillis,
            splitMarks = TrackRecorder.encodeMarks(data.splitMarks), lastHeartbeatMillis = data.lastHeartbeatMillis,
            activityKind = activityKind, segments = SessionSegments.encode(data.segments),
            stepGapMeters = data.stepGapMeters,
        )
    }

    /** The live figures to the screen and, when [notify], to the notification. */
    private fun publish(notify: Boolean) {
        val paused = engine.state == OutdoorSessionState.PAUSED
        val calories = engine.calculateCalories()
        CardioTrackingState.update {
            it.copy(
                isRunning = true, elapsedSec = engine.getElapsedSec(), movingSec = engine.movingSec,
                isStopped = engine.isStopped, autoPause = settings.autoPause,
                currentPaceSecPerMeter = engine.currentPaceSecPerMeter,
                avgPaceSecPerMeter = CardioUtils.paceOrNullForDisplay(engine.movingSec, engine.distanceMeters),
                distanceMeters = engine.distanceMeters, steps = engine.sessionSteps, caloriesBurned = calories,
                pathPoints = engine.getPathPoints().map { p -> GeoPoint(p.latitude, p.longitude) },
                pathBreaks = pathBreaks.toList(), isPaused = paused, activityKind = activityKind,
                segmentKind = engine.segmentKind, segmentManual = engine.manualKind != null,
            )
        }
        // isTracking is still false inside goForeground, so the first card is posted there rather
        // than here.
        if (notify && isTracking) OngoingNotification.showSession(this, notification())
    }

    private fun notification() = OngoingNotification.session(
        this,
        SessionLine(
            type = "outdoor", activityKind = activityKind, paused = engine.state == OutdoorSessionState.PAUSED,
            activeMillis = engine.getDurationMillis(), distanceMeters = engine.distanceMeters,
            paceSecPerMeter = engine.currentPaceSecPerMeter, steps = engine.sessionSteps,
            calories = engine.calculateCalories(), units = settings.unitSystem,
        ),
        settings.accent,
        settings.simpleNotifications,
    )

    // Android stops a service started in the foreground that doesn't take its notification.
    private fun goForeground() {
        // One card is used for both startForeground and showSession, so session holds exactly the
        // card that is showing.
        val notification = notification()
        ServiceCompat.startForeground(
            this, OngoingNotification.ID, notification,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0,
        )
        OngoingNotification.showSession(this, notification)
    }

    companion object {
        /** True while a session is being recorded; written by the service only. */
        @Volatile
        var isTracking: Boolean = false

        private const val FIX_INTERVAL_MS = 1_000L
        private const val SAVE_EVERY_SEC = 5
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val WAKE_LOCK_MAX_MS = 6 * 60 * 60 * 1000L
    }
}

/**
 * Maps one intent action to one service call, passing along the start id for the stop paths.
 */
internal fun CardioTrackingService.handleStartCommand(
    action: String?,
    kind: String?,
    startId: Int,
    segmentKind: String?,
) {
    // A null or unrecognised action, as on a sticky restart, goes to handleStickyRestart.
    when (action) {
        "com.obdero.fitnessapp.service.action.START" -> startTracking(kind ?: "running")
        "com.obdero.fitnessapp.service.action.RESUME" -> if (engine.state == OutdoorSessionState.IDLE) {
            // An IDLE engine holds no session in memory, so RESUME reloads the interrupted row;
            // otherwise it unpauses the live session.
            resumeInterruptedSession()
        } else {
            resumeTracking()
        }

        "com.obdero.fitnessapp.service.action.PAUSE" -> pauseTracking(PauseReason.MANUAL)
        "com.obdero.fitnessapp.service.action.STOP" -> stopTracking(startId, true)
        "com.obdero.fitnessapp.service.action.DISCARD" -> stopTracking(startId, false)
        "com.obdero.fitnessapp.service.action.SET_KIND" -> setManualKind(segmentKind?.let { SegmentKind.of(it) })
        else -> handleStickyRestart(startId)
    }
}

/**
 * Saves a kept session. It rebuilds the segments from the stored walk/run log, fills a
 * CardioSession, and either finalizes the existing row or inserts a new one, then resets the state
 * and stops the service.
 */
private suspend fun CardioTrackingService.stopTrackingSession(
    dbId: Long?,
    start: Long,
    liveSegments: List<Segment>,
    liveCalories: Double,
    finalDurationSec: Int,
    finalDistance: Double,
    finalSteps: Int,
    finalMovingSec: Int,
    result: String,
) {
    // Without a row id there is no stored walk/run log, so the live segments are used.
    val walkRunEvents = dbId?.let { id ->
        dbMutex.withLock { cardioRepository.getWalkRunLog(id) }
    }.orEmpty()
    // Each stored event is mapped with toSecond and replayed through the classifier's
    // end-of-session pass; an empty log gives an empty list.
    val ended = WalkRunClassifier.endOfSession(walkRunEvents.map { it.toSecond() })
    // Segments classified from the persisted log win over the live ones when present.
    val segments = if (ended.isNotEmpty()) engine.withCalories(ended) else liveSegments
    // An empty segment list falls back to the live calorie total instead of summing to zero.
    val calories = segments.takeIf { it.isNotEmpty() }?.sumOf { it.kcal } ?: liveCalories
    // The title comes from the segments, or a generic one when they give none.
    val title = SessionSegments.title(segments) ?: "Outdoor session"
    val session = CardioSession(
        date = start,
        type = "outdoor",
        durationSec = finalDurationSec,
        distanceMeters = finalDistance,
        steps = finalSteps,
        avgPace = CardioUtils.calculatePace(finalMovingSec, finalDistance),
        caloriesBurned = calories,
        notes = "",
        splitMarks = TrackRecorder.encodeMarks(engine.splitMarks),
        movingSec = finalMovingSec,
        segments = SessionSegments.encode(segments),
        stepGapMeters = engine.stepGapMeters,
        title = title,
    )
    val savedId = dbMutex.withLock {
        // Without a row id the session was never persisted, so a new row is inserted and the route
        // points are keyed to the id it returns; otherwise the existing row is finalized in place.
        if (dbId == null) {
            // The route points come from the engine, since a session with no row never had any
            // stored.
            cardioRepository.saveCardioSession(session).also { id ->
                cardioRepository.saveRoutePoints(
                    engine.getRoutePoints().map { point ->
                        RoutePoint(
                            cardioSessionId = id,
                            lat = point.latitude,
                            lng = point.longitude,
                            timestamp = point.timestamp,
                            steps = point.steps,
                        )
                    },
                )
            }
        } else {
            // The returned id becomes savedId, which finishSession receives below.
            cardioRepository.finalizeActiveSession(dbId, session)
        }
    }

    // Result logging and diagnostics linking only run for sessions that already had a row.
    dbId?.let { id ->
        logSessionResult(id, start, result)
        TrackingDiagnostics.linkSavedSession(this, id, start, savedId)
    }
    // The same reset as in finishTracking, except that finishSession gets the saved id.
    activeSessionDbId = null
    CardioTrackingService.isTracking = false
    TrackingDiagnostics.setTrackingSession(this, null)
    // Runs after the write, so listeners receive the final saved id.
    CardioTrackingState.finishSession(savedId)
    releaseNotification()
    // stopSelf without a start id stops the service whatever start requests came later.
    stopSelf()
}

/**
 * Ends without saving. When a row exists, its result is logged and the row is deleted; then
 * everything is reset the same way stopTrackingSession does.
 */
internal suspend fun CardioTrackingService.finishTracking(dbId: Long?, start: Long, result: String) {
    // A null dbId skips logging and deletion, but the tracking state below is still reset.
    dbId?.let { logSessionResult(it, start, result) }
    // Deletes under dbMutex so it cannot interleave with other locked writes.
    dbMutex.withLock { dbId?.let { cardioRepository.deleteActiveSession(it) } }
    // Reset order: ids and flags first, then the screen state, then the notification slot, and
    // finally the service stops.
    activeSessionDbId = null
    CardioTrackingService.isTracking = false
    TrackingDiagnostics.setTrackingSession(this, null)
    CardioTrackingState.finishSession(null)
    releaseNotification()
    stopSelf()
}

/**
 * Suspends while the settings flow is collected, so call it from its own coroutine.
 */
internal suspend fun CardioTrackingService.collectSettings(app: FitnessApplication) {
    // collect does not return while the flow stays active; it ends when the scope is cancelled in
    // onDestroy.
    app.settingsRepository.settings.collect(SettingsCollector(this))
}
