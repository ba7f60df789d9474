package com.obdero.fitnessapp.ui.cardio

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.service.CardioSessionRecovery
import com.obdero.fitnessapp.service.CardioTrackingService
import com.obdero.fitnessapp.service.CardioTrackingSnapshot
import com.obdero.fitnessapp.service.CardioTrackingState
import com.obdero.fitnessapp.service.SessionRules
import com.obdero.fitnessapp.service.TrackingDiagnostics
import com.obdero.fitnessapp.service.TrackingOptions
import com.obdero.fitnessapp.track.SegmentKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import org.osmdroid.util.GeoPoint

class OutdoorCardioViewModel(
    application: Application,
    private val settingsRepository: SettingsRepository,
    private val cardioRepository: CardioRepository,
    val requestedKind: String = "running",
) : AndroidViewModel(application) {

    private val fused = LocationServices.getFusedLocationProviderClient(application)
    private val _gpsFix = MutableStateFlow<GpsFix?>(null)
    val gpsFix: StateFlow<GpsFix?> = _gpsFix
    private var watchingGps = false

    private val gpsCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result with no last location leaves the previous fix in place.
            val loc = result.lastLocation ?: return
            // Publish the latest fix together with its reported accuracy.
            _gpsFix.value = GpsFix(GeoPoint(loc.latitude, loc.longitude), loc.accuracy)
        }
    }

    /**
     * Start/stop the live GPS dot. At most one request registered at a time.
     */
    fun watchGps(enabled: Boolean) {
        // Repeated calls with the same value are no-ops, so a second enable never registers the
        // callback twice and a disable never removes a request that was never made.
        if (enabled == watchingGps) return
        // This flag is set before the request so the SecurityException handler can reset it; a
        // later watchGps(true) then retries instead of being swallowed by the guard.
        watchingGps = enabled
        if (enabled) {
            try {
                // 2s interval, high accuracy.
                fused.requestLocationUpdates(
                    LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L).build(),
                    gpsCallback, Looper.getMainLooper(),
                )
            } catch (e: SecurityException) {
                // Location permission is missing; stop watching instead of crashing.
                watchingGps = false
            }
        } else {
            fused.removeLocationUpdates(gpsCallback)
        }
    }

    override fun onCleared() {
        // Removes the location request before the ViewModel goes away. Because of the guard, this
        // does nothing if GPS was never watched.
        watchGps(false)
        super.onCleared()
    }

    /**
     * Hardware step-counter presence, checked once at VM init rather than
     * on every recompose.
     */
    private val sensorManager =
        application.getSystemService(android.content.Context.SENSOR_SERVICE) as android.hardware.SensorManager
    /**
     * Null from getDefaultSensor means the device has no step counter.
     */
    val sensorAvailable: Boolean =
        sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_STEP_COUNTER) != null

    // --- Session state, mirrored from the foreground service ---
    val snapshot: StateFlow<CardioTrackingSnapshot> = CardioTrackingState.snapshot

    /**
     * A live watch on the most recent unfinished session in Room, rendered as
     * the "previous session was interrupted" card; null while a session is
     * running or being tracked.
     */
    val interruptedSession: StateFlow<InterruptedSessionUi?> =
        snapshot
            .map { it.isRunning }
            .distinctUntilChanged()
            .flatMapLatest { running ->
                if (running) flowOf(null)
                else cardioRepository.observeUnfinishedSession().mapLatest { session ->
                    if (session == null || CardioTrackingService.isTracking) null
                    else {
                        // mapLatest cancels this work if Room emits a newer session before it
                        // finishes, so a stale card is never published.
                        val points = cardioRepository.getActiveRoutePoints(session.id)
                        val storedDurationSec = CardioSessionRecovery.storedDurationSec(session)
                        // Integer division drops anything under a second, so 999 ms of moving time
                        // becomes 0 and falls back to the stored duration. Only a positive
                        // whole-second count is kept.
                        val movingSec = (session.movingMillis / 1000).toInt().takeIf { it > 0 }
                            ?: CardioSessionRecovery.storedDurationSec(session)
                        // Indices of route points that follow a gap of more than 60s.
                        val gapIndices = (1 until points.size).filter {
                            // The gap must be strictly over 60 s: points at 10_000 and 75_000 ms
                            // differ by 65_000 and index 1 is recorded, while exactly 60_000 is
                            // not. Each index names the point after the gap.
                            points[it].timestamp - points[it - 1].timestamp > 60_000L
                        }
                        // Diagnostics are read off the main thread.
                        val closedBySystem = withContext(Dispatchers.IO) {
                            TrackingDiagnostics.closedBySystem(
                                getApplication(), session.id, session.startTimeMillis,
                            )
                        }
                        // storedDurationSec is always the stored duration, while movingSec may
                        // differ from it. The card gets both.
                        InterruptedSessionUi(
                            elapsedSec = storedDurationSec,
                            distanceMeters = session.distanceMeters,
                            steps = session.sessionSteps,
                            caloriesBurned = session.calories,
                            pathPoints = points.map { GeoPoint(it.lat, it.lng) },
                            activityKind = session.activityKind,
                            movingSec = movingSec,
                            pathBreaks = gapIndices,
                            closedBySystem = closedBySystem,
                        )
                    }
                }
            }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    // --- Actions: pass commands to the foreground service ---
    fun startSession() {
        val intent = Intent(getApplication(), CardioTrackingService::class.java)
            .setAction("com.obdero.fitnessapp.service.action.START")
            .putExtra("activity_kind", requestedKind)
        startTrackingService(intent)
    }

    /** Resume an interrupted outdoor session. */
    fun resumeSession() {
        val intent = Intent(getApplication(), CardioTrackingService::class.java)
            .setAction("com.obdero.fitnessapp.service.action.RESUME")
        startTrackingService(intent)
    }

    private fun startTrackingService(intent: Intent) {
        // Any earlier start failure is cleared first, so a failure flag left over from a previous
        // tap is not shown again after a new attempt.
        CardioTrackingState.consumeStartFailed()
        try {
            // ContextCompat picks startForegroundService or startService depending on the platform
            // level.
            ContextCompat.startForegroundService(getApplication(), intent)
        } catch (e: Exception) {
            // Starting a foreground service can be denied by the platform —
            // surface it instead of crashing the tap.
            TrackingDiagnostics.recordError(getApplication(), "start service", e)
            CardioTrackingState.startFailed()
        }
    }

    /** The UI has shown the start-failure message — clear so it won't repeat. */
    fun onStartFailedShown() = CardioTrackingState.consumeStartFailed()

    // Wake-lock option for tracking sessions.
    fun wakeLockOn(): Boolean = TrackingOptions.wakeLock(getApplication())
    fun setWakeLock(on: Boolean) = TrackingOptions.setWakeLock(getApplication(), on)

    fun pauseSession() = sendToService("com.obdero.fitnessapp.service.action.PAUSE")

    /** The in-session auto-pause control mirrors the Settings switch live. */
    val autoPause: StateFlow<Boolean> = settingsRepository.settings
        .map { it.autoPause }
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    fun setAutoPause(value: Boolean) {
        viewModelScope.launch { settingsRepository.setAutoPause(value) }
    }
    /**
     * This sends the same RESUME action as resumeSession, but with startService instead of a
     * foreground start.
     */
    fun resumePausedSession() = sendToService("com.obdero.fitnessapp.service.action.RESUME")

    /** User retags the current segment; null returns it to auto. */
    fun setSegmentKind(kind: SegmentKind?) {
        val intent = Intent(getApplication(), CardioTrackingService::class.java)
            .setAction("com.obdero.fitnessapp.service.action.SET_KIND")
        // Leaving the extra out is how null, meaning back to auto, is sent.
        if (kind != null) intent.putExtra("segment_kind", kind.code)
        getApplication<Application>().startService(intent)
    }

    private fun sendToService(action: String) {
        getApplication<Application>().startService(
            Intent(getApplication(), CardioTrackingService::class.java).setAction(action),
        )
    }

    fun endInterruptedSession() {
        viewModelScope.launch {
            // This runs in viewModelScope, so clearing the ViewModel mid-save cancels it before
            // finishSession is reached.
            val saved = CardioSessionRecovery.endInterruptedSession(
                getApplication(), cardioRepository,
            )
            // Report the saved session id to the tracking state.
            CardioTrackingState.finishSession(saved)
        }
    }

    fun stopSession() {
        getApplication<Application>().startService(
            Intent(getApplication(), CardioTrackingService::class.java)
                .setAction("com.obdero.fitnessapp.service.action.STOP"),
        )
    }

    /** Discard the current session: nothing is saved. */
    fun discardSession() {
        getApplication<Application>().startService(
            Intent(getApplication(), CardioTrackingService::class.java)
                .setAction("com.obdero.fitnessapp.service.action.DISCARD"),
        )
    }

    /** Stop confirmation policy, computed from the live snapshot. */
    fun stopVerdict(): SessionRules.Verdict {
        // This reads the snapshot once at call time and does not observe it. Call it when the stop
        // is tapped.
        val s = snapshot.value
        return SessionRules.verdict(s.elapsedSec, s.steps, s.distanceMeters)
    }

    /** Called by the screen once it has consumed the saved-session event. */
    fun onSavedSessionIdConsumed() {
        CardioTrackingState.consumeSavedSessionId()
    }

    class Factory(
        private val application: Application,
        private val settingsRepository: SettingsRepository,
        private val cardioRepository: CardioRepository,
        private val activityKind: String,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: an OutdoorCardioViewModel is returned whatever modelClass asks
         * for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            OutdoorCardioViewModel(application, settingsRepository, cardioRepository, activityKind) as T
    }
}

fun outdoorDisplay(
    snapshot: CardioTrackingSnapshot,
    interrupted: InterruptedSessionUi?,
): OutdoorDisplay =
    when {
        // A running session takes precedence over any interrupted summary.
        snapshot.isRunning ->
            OutdoorDisplay(
                elapsedSec = snapshot.elapsedSec,
                distanceMeters = snapshot.distanceMeters,
                steps = snapshot.steps,
                caloriesBurned = snapshot.caloriesBurned,
                pathPoints = snapshot.pathPoints,
                movingSec = snapshot.movingSec,
                // No pace while paused. Stopped but not paused keeps the
                // pace visible.
                currentPace = if (snapshot.isPaused) null else snapshot.currentPaceSecPerMeter,
                avgPace = snapshot.avgPaceSecPerMeter,
                pathBreaks = snapshot.pathBreaks,
                stopped = snapshot.isStopped && !snapshot.isPaused,
            )
        // Interrupted sessions show no current pace and never show stopped; average pace is
        // derived from moving time.
        interrupted != null ->
            OutdoorDisplay(
                elapsedSec = interrupted.elapsedSec,
                distanceMeters = interrupted.distanceMeters,
                steps = interrupted.steps,
                caloriesBurned = interrupted.caloriesBurned,
                pathPoints = interrupted.pathPoints,
                movingSec = interrupted.movingSec,
                pathBreaks = interrupted.pathBreaks,
                avgPace =
                    CardioUtils.paceOrNullForDisplay(
                        interrupted.movingSec,
                        interrupted.distanceMeters,
                    ),
            )
        else -> OutdoorDisplay()
    }

/**
 * The route's contiguous runs, split at the break indices, so gaps in the
 * path are not bridged by a drawn straight line.
 */
fun routeRuns(
    points: List<GeoPoint>,
    breaks: List<Int>,
): List<List<GeoPoint>> {
    // An empty path yields no runs rather than one empty run.
    if (points.isEmpty()) return emptyList()
    // Example: 5 points with breaks [3, 0, 7, 3] keep only 3, giving cuts [0, 3, 5] and runs 0..2
    // and 3..4.
    val cuts = (listOf(0) + breaks.filter { it in 1 until points.size }.sorted() + points.size).distinct()
    // subList returns views backed by points, not copies.
    return cuts.zipWithNext { from, to -> points.subList(from, to) }
}
