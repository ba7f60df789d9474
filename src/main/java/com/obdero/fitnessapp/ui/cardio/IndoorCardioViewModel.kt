package com.obdero.fitnessapp.ui.cardio

import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.achievement.SessionMetric
import com.obdero.fitnessapp.calories.CalorieCalculator
import com.obdero.fitnessapp.calories.MinuteSteps
import com.obdero.fitnessapp.coach.CoachLine
import com.obdero.fitnessapp.coach.CoachPlanner
import com.obdero.fitnessapp.coach.CoachScript
import com.obdero.fitnessapp.coach.CoachStyle
import com.obdero.fitnessapp.coach.CoachVoice
import com.obdero.fitnessapp.coach.Milestone
import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.data.UserProfileRepository
import com.obdero.fitnessapp.notifications.OngoingNotification
import com.obdero.fitnessapp.notifications.OngoingText
import com.obdero.fitnessapp.notifications.SessionLine
import com.obdero.fitnessapp.quotes.QuoteRepository
import com.obdero.fitnessapp.service.RunningSessions
import com.obdero.fitnessapp.service.SessionRules
import com.obdero.fitnessapp.session.SessionControls
import com.obdero.fitnessapp.steps.StepCounterService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Manages an in-progress Indoor Cardio session.
 *
 * Tracks steps from [Sensor.TYPE_STEP_COUNTER], turns them into a live walked distance using
 * the user's stored stride length, and computes the average pace with [CardioUtils].
 */
class IndoorCardioViewModel(
    application: Application,
    private val cardioRepository: CardioRepository,
    private val userProfileRepository: UserProfileRepository,
    private val settingsRepository: SettingsRepository,
    private val quoteRepository: QuoteRepository,
) : AndroidViewModel(application), SensorEventListener {

    // Stride length in metres, observed from the user profile (defaults until loaded).
    val strideLengthMeters: StateFlow<Double> =
        userProfileRepository.observeProfile()
            .map { it?.strideLengthM ?: UserProfileDefaults.DEFAULT_STRIDE_LENGTH_M }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), UserProfileDefaults.DEFAULT_STRIDE_LENGTH_M)

    // Body weight in kg from the user profile, used for calorie estimates.
    private val weightKg: StateFlow<Double> =
        userProfileRepository.observeProfile()
            .map { CalorieCalculator.weightOrDefault(it?.weightKg) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, CalorieCalculator.DEFAULT_WEIGHT_KG)

    var isRunning by mutableStateOf(false)
        private set

    // Paused via a shared pause command. The session is still in progress (not stopped); while paused
    // the clock and step counting are frozen.
    var isPaused by mutableStateOf(false)
        private set

    var elapsedSec by mutableStateOf(0)
        private set

    var steps by mutableStateOf(0)
        private set

    // Id of the most recently saved session.
    var lastSavedSessionId: Long? by mutableStateOf(null)
        private set

    /** Voice-coach style for indoor, observed live from settings. */
    val coachStyle: StateFlow<CoachStyle> = settingsRepository.settings
        .map { it.indoorCoach }
        .stateIn(viewModelScope, SharingStarted.Eagerly, CoachStyle.OFF)

    /** Optional indoor goal (minutes) the coach counts down against. 0 = no target. */
    val goalMinutes: StateFlow<Int> = settingsRepository.settings
        .map { it.indoorGoalMinutes }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** Goal for the current session in seconds, snapshotted at start so an in-session goal edit can't shift it. */
    var sessionGoalSec: Int? by mutableStateOf(null)
        private set

    /** Latest coach line to render on-screen, or null between prompts. */
    var coachBanner: CoachLine? by mutableStateOf(null)
        private set

    /** True once the coach voice reports that it is unavailable. */
    var coachVoiceUnavailable by mutableStateOf(false)
        private set

    private var tickerJob: Job? = null
    private var bannerJob: Job? = null
    private var coachScript: CoachScript? = null
    private var coachPlanner: CoachPlanner? = null
    private var coachVoice: CoachVoice? = null

    // Minute-bucketed steps for per-minute calorie accrual.
    private val minuteSteps = MinuteSteps()

    // The session's elapsed steps at the moment this segment was (re)started. Summed back in on
    // resume so step/distance/calorie totals don't reset to zero after a pause.
    private var segmentStartSteps: Int = 0

    init {
        // React to the shared indoor pause/resume commands.
        viewModelScope.launch {
            // Pause and resume commands may come from outside this screen. Each handler ignores
            // the command when the state does not match.
            SessionControls.indoor.collect { command ->
                when (command) {
                    SessionControls.Command.PAUSE -> pauseSession()
                    SessionControls.Command.RESUME -> resumeSession()
                }
            }
        }
    }

    // Cumulative sensor reading at the first event of the current segment.
    private var baselineSteps: Float? = null

    // Timestamp (ns) of the last step-counter event, used to time cadence plausibility.
    private var lastEventTimestampNanos: Long? = null

    private val sensorManager =
        application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    /** True when the step counter hardware is present on this device. */
    val sensorAvailable: Boolean = stepCounterSensor != null

    /** Calories burned so far this session (per-minute stride model × weight; steady through a pause). */
    val caloriesBurned: Double
        get() = minuteSteps.kcal(strideLengthMeters.value, weightKg.value)

    /** Whether any loaded quote comes from an anime. */
    val animeQuotesOn: Boolean get() = quoteRepository.quotes.any { it.anime != null }

    private var notifiedAt: Long = 0
    private var notifiedLine: SessionLine? = null

    /** One-off message for the UI, e.g. when a session was too short to save. */
    var message by mutableStateOf<String?>(null)
        private set

    /** App settings; supply the units, accent and notification style of the live notification. */
    val settings: StateFlow<AppSettings> = settingsRepository.settings
        .stateIn(viewModelScope, kotlinx.coroutines.flow.SharingStarted.Eagerly, AppSettings())

    private fun sessionLine() = SessionLine(
        type = "indoor",
        activityKind = "",
        paused = isPaused,
        activeMillis = elapsedSec * 1000L,
        distanceMeters = distanceMeters,
        paceSecPerMeter = avgPaceSecPerMeter,
        steps = steps,
        calories = caloriesBurned,
        units = settings.value.unitSystem,
    )

    /**
     * Posts/updates the live notification, throttled to [NOTIFY_INTERVAL_MS]; [force] skips the throttle.
     * The update is also skipped while the displayed text is unchanged; a pause state change always posts.
     */
    private fun notifySession(force: Boolean) {
        // Nothing is posted once tracking has ended. This keeps a late tick from bringing a
        // released notification back.
        if (!isRunning) return
        val line = sessionLine()
        val prev = notifiedLine
        val now = OngoingNotification.now()
        // A pause or resume flip always posts. Otherwise the update waits at least
        // NOTIFY_INTERVAL_MS (15 s) and posts only if the rendered text differs.
        val textChanged = prev == null || line.paused != prev.paused ||
            (now - notifiedAt >= NOTIFY_INTERVAL_MS &&
                OngoingText.sessionText(line) != OngoingText.sessionText(prev))
        if (!force && !textChanged) return
        val app = getApplication<Application>()
        OngoingNotification.showSession(
            app,
            OngoingNotification.session(app, line, settings.value.accent, settings.value.simpleNotifications),
        )
        notifiedLine = line
        notifiedAt = now
    }

    private fun releaseNotification() {
        // The notification is ended only if this instance posted one.
        if (notifiedLine == null) return
        notifiedLine = null
        OngoingNotification.endSession(getApplication(), StepCounterService.running)
    }

    /** Changes the voice coach style (persisted). Takes effect on the next session. */
    fun setCoachStyle(style: CoachStyle) {
        viewModelScope.launch { settingsRepository.setIndoorCoach(style) }
    }

    /** Sets the indoor goal in minutes (0 = clear). Takes effect on the next session. */
    fun setGoalMinutes(minutes: Int) {
        viewModelScope.launch { settingsRepository.setIndoorGoalMinutes(minutes) }
    }

    /** Distance walked so far: steps × stride length. */
    val distanceMeters: Double
        get() = steps * strideLengthMeters.value

    /** Average pace for display, or null when there is not enough to show. */
    val avgPaceSecPerMeter: Double?
        get() = CardioUtils.paceOrNullForDisplay(elapsedSec, distanceMeters)

    /**
     * Starts a session on the hardware step counter. Distance is derived from steps × the user's
     * stride length.
     */
    fun startSession() {
        if (isRunning) return
        // Every per-session counter is reset before the listener is registered, so the first event
        // baselines against a clean state.
        steps = 0
        elapsedSec = 0
        minuteSteps.clear()
        baselineSteps = null
        lastEventTimestampNanos = null
        segmentStartSteps = 0
        sessionStartTime = System.currentTimeMillis()
        isPaused = false
        isRunning = true
        // The goal is snapshotted in seconds, e.g. 30 min gives 1800. A goal of 0 means no target
        // and becomes null.
        sessionGoalSec = goalMinutes.value.takeIf { it > 0 }?.times(60)
        // Lets RunningSessions end this session from outside the screen. endTracking removes it.
        RunningSessions.indoorSaver = saver
        startCoach()
        notifySession(force = true)
        stepCounterSensor?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        tickerJob = viewModelScope.launch {
            while (isRunning) {
                delay(1000)
                // isRunning is checked again after the delay because the session may have ended
                // while this coroutine was waiting.
                if (isRunning && !isPaused) {
                    elapsedSec += 1
                    coachPlanner?.onTick(elapsedSec)?.let { coach(it) }
                    notifySession(force = false)
                }
            }
        }
    }

    /**
     * Pauses the running session. The session stays in progress: the clock and step counting
     * freeze until [resumeSession].
     */
    fun pauseSession() {
        if (!isRunning || isPaused) return
        isPaused = true
        // While paused the listener is unregistered, so no events arrive. The ticker keeps looping
        // but skips counting.
        sensorManager.unregisterListener(this)
        notifySession(force = true)
    }

    /**
     * Resumes a paused session. Re-baselines the step counter so no steps taken while paused are
     * credited, then the clock and pace continue from where they froze.
     */
    fun resumeSession() {
        if (!isRunning || !isPaused) return
        // The steps credited so far become this segment's starting total. Clearing the baseline
        // makes the first post-resume event the new zero, so steps walked while paused are never
        // counted.
        segmentStartSteps = steps
        baselineSteps = null
        // Cleared so the first cadence window after a resume does not span the paused time.
        lastEventTimestampNanos = null
        isPaused = false
        stepCounterSensor?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        notifySession(force = true)
    }

    /** What stopping now would do: save the session, ask first, or discard as too short. */
    fun stopVerdict(): SessionRules.Verdict =
        SessionRules.verdict(elapsedSec, steps, distanceMeters)

    // Registered with RunningSessions so the session can be ended from outside this screen.
    // Taken out when tracking ends.
    private val saver: suspend () -> Unit = {
        withContext(Dispatchers.Main) {
            // Runs on Main because it changes Compose state and the sensor listener. A session
            // that already ended is left alone.
            if (isRunning) {
                endTracking()
                val verdict = SessionRules.verdict(elapsedSec, steps, distanceMeters)
                // join() makes the caller wait until the database write has finished.
                if (verdict == SessionRules.Verdict.DISCARD) discard() else save().join()
            }
        }
    }

    /** Ends tracking and saves unconditionally, no prompt. */
    fun saveNow() {
        if (!isRunning) return
        endTracking()
        save()
    }

    /** Ends tracking and discards the session. */
    fun discardNow() {
        if (!isRunning) return
        endTracking()
        discard()
    }

    internal fun endTracking() {
        // The identity check removes only this instance's saver, leaving one registered by another
        // instance in place.
        if (RunningSessions.indoorSaver === saver) RunningSessions.indoorSaver = null
        isRunning = false
        isPaused = false
        tickerJob?.cancel()
        tickerJob = null
        sensorManager.unregisterListener(this)
        releaseNotification()
    }

    /**
     * Stops the step session and, per [SessionRules], saves it, asks the user first, or discards
     * it as too short.
     */
    fun stopSession() {
        if (!isRunning) return
        endTracking()
        // Tracking ends first, so the verdict sees frozen elapsedSec, steps and distance.
        when (SessionRules.verdict(elapsedSec, steps, distanceMeters)) {
            SessionRules.Verdict.SAVE -> save()
            // Values stay in place so saveShortSession can still store them after the dialog.
            SessionRules.Verdict.ASK -> awaitingShortDecision = true
            SessionRules.Verdict.DISCARD -> {
                discard()
                message = "Session too short to save"
            }
        }
    }

    /** True while a short session awaits the user's save/discard choice. */
    var awaitingShortDecision by mutableStateOf(false)
        private set

    /** The short session is kept; the user's choice from the dialog. */
    fun saveShortSession() {
        awaitingShortDecision = false
        save()
    }

    /** The short session is dropped without saving. */
    fun discardShortSession() {
        awaitingShortDecision = false
        discard()
    }

    /** Clears a shown [message] once the user has seen it. */
    fun messageShown() {
        message = null
    }

    /**
     * minuteSteps is not cleared here. startSession clears it.
     */
    internal fun discard() {
        coachPlanner = null
        coachVoice?.release()
        coachVoice = null
        coachBanner = null
        elapsedSec = 0
        steps = 0
        sessionGoalSec = null
    }

    internal fun save(): Job {
        // The closing milestone is produced before the planner is dropped.
        coachPlanner?.onStop(elapsedSec)?.let { coach(it) }
        coachPlanner = null
        coachVoice?.release()
        coachVoice = null
        // Distance, pace and calories are computed now, before the launch. Steps and elapsedSec
        // are read when the coroutine runs.
        val finalDistance = distanceMeters
        val finalPace = CardioUtils.calculatePace(elapsedSec, finalDistance)
        val finalCalories = caloriesBurned
        return viewModelScope.launch {
            val session = CardioSession(
                date = sessionStartTime,
                type = "indoor",
                durationSec = elapsedSec,
                distanceMeters = finalDistance,
                steps = steps,
                avgPace = finalPace,
                caloriesBurned = finalCalories,
            )
            // lastSavedSessionId is set only after the insert returns.
            lastSavedSessionId = cardioRepository.saveCardioSession(session)
        }
    }

    // Wall-clock start of the current session, used as the saved record's startTime.
    private var sessionStartTime: Long = 0L

    // --- SensorEventListener ---

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_STEP_COUNTER) return
        val cumulative = event.values[0]
        // The first event of each segment becomes the baseline, so that event adds no steps. Only
        // later readings count.
        val base = baselineSteps ?: cumulative.also { baselineSteps = it }
        // Absolute step count this session = the segment-start total + this segment's hardware delta.
        val totalSteps = segmentStartSteps + (cumulative - base).toInt().coerceAtLeast(0)
        val rawDelta = totalSteps - steps
        val lastTs = lastEventTimestampNanos
        // The timestamp is recorded before the early return below, so the next event's cadence
        // window starts here even when this event credited nothing.
        lastEventTimestampNanos = event.timestamp
        if (rawDelta <= 0) return
        val stride = strideLengthMeters.value

        // Cadence plausibility: a single event claiming far more steps than could physically be
        // walked in the elapsed time is capped; the excess is carried to later events.
        val durationSec = lastTs?.let { (event.timestamp - it) / 1_000_000_000.0 }
        // rawDelta is measured against credited steps, so it already includes any steps held back
        // by an earlier cap.
        val credited: Int
        // With no previous timestamp (first event of a segment) or a non-positive stride, there is
        // no interval to check, so everything pending is credited at once.
        if (durationSec != null && stride > 0.0) {
            // Caps one event at durationSec / (0.18 × stride) steps. With a 0.75 m stride that is
            // one step per 0.135 s, so a 2 s gap allows at most 14 steps. Any excess stays in the
            // next event's delta.
            val maxSteps = (durationSec / (0.18 * stride)).toInt().coerceAtLeast(0)
            if (rawDelta > maxSteps) {
                credited = maxSteps
            } else {
                credited = rawDelta
            }
        } else {
            credited = rawDelta
        }
        val before = steps
        steps += credited
        // Only the steps actually credited are bucketed, against the frozen elapsedSec. That keeps
        // calories steady while paused.
        minuteSteps.add(steps - before, elapsedSec)
        // Feed live step progress to the achievement proximity nudger.
        (getApplication<FitnessApplication>()).proximityNudger
            .onLiveProgress(SessionMetric.STEPS, steps.toDouble())
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** Builds the per-session coach planner + script and speaks the opening line. Skipped if off. */
    private fun startCoach() {
        val style = coachStyle.value
        if (style == CoachStyle.OFF) return
        coachPlanner = CoachPlanner(sessionGoalSec)
        coachScript = CoachScript(style, quoteRepository.withTags(CoachScript.ANIME_TAGS))
        // An existing voice is reused. The callback marks the voice unavailable for the UI.
        coachVoice = coachVoice ?: CoachVoice(getApplication()) { coachVoiceUnavailable = true }
        // Tick 0 yields the opening line.
        coachPlanner?.onTick(0)?.let { coach(it) }
    }

    private fun coach(milestone: Milestone) {
        val line = coachScript?.lineFor(milestone) ?: return
        coachBanner = line
        // A new line cancels the old timer, so each banner stays the full BANNER_MS (6 s).
        bannerJob?.cancel()
        bannerJob = viewModelScope.launch {
            delay(BANNER_MS)
            coachBanner = null
        }
        // Voice is optional; the banner above works regardless.
        coachVoice?.speak(line.spoken)
    }

    /**
     * Cleans up the same things endTracking does, in case the view model is cleared mid-session.
     */
    override fun onCleared() {
        super.onCleared()
        if (RunningSessions.indoorSaver === saver) RunningSessions.indoorSaver = null
        releaseNotification()
        sensorManager.unregisterListener(this)
        coachVoice?.release()
    }

    private companion object {
        const val BANNER_MS = 6_000L
        const val NOTIFY_INTERVAL_MS = 15_000L
    }

    class Factory(
        private val application: Application,
        private val cardioRepository: CardioRepository,
        private val userProfileRepository: UserProfileRepository,
        private val settingsRepository: SettingsRepository,
        private val quoteRepository: QuoteRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The cast assumes the caller asked for IndoorCardioViewModel, because no other class is
         * ever built here.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            IndoorCardioViewModel(
                application, cardioRepository, userProfileRepository,
                settingsRepository, quoteRepository,
            ) as T
    }
}
