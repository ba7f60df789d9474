package com.obdero.fitnessapp.steps

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.data.AppSettings
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.data.DailyGoalCompletion
import com.obdero.fitnessapp.data.DailyStreak
import com.obdero.fitnessapp.data.WorkoutSession
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.goal.GoalProgress
import com.obdero.fitnessapp.goal.TodaySummary
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.goal.qualifiedToday
import com.obdero.fitnessapp.notifications.DailyLine
import com.obdero.fitnessapp.notifications.OngoingNotification
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

/**
 * Foreground service that keeps the step pipeline ([DailyStepsRepository]) collected while a
 * tracked user is signed in, and keeps the daily activity progress notification up to date —
 * steps, distance, calories, goals count and day streak.
 */
class StepCounterService : Service() {

    /**
     * SupervisorJob keeps one failed loop from cancelling the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var collecting = false

    override fun onCreate() {
        super.onCreate()
        OngoingNotification.createChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        (application as FitnessApplication).let { app ->
            val session = app.signedInSession()
            val dailySteps = session?.dailyStepsRepository
            if (session == null || dailySteps == null || dailySteps.status() != StepTrackingStatus.ACTIVE) {
                stopSelf()
                return START_NOT_STICKY
            }

            // Reuse the playback session's notification if one is showing; otherwise build the
            // first daily card synchronously.
            val initial = OngoingNotification.session.value ?: runBlocking {
                // Blocks the calling thread until the first settings and the first daily line are
                // available.
                val settings = app.settingsRepository.settings.first()
                OngoingNotification.daily(
                    this@StepCounterService,
                    dailyLine(session).first(),
                    settings.accent,
                    settings.simpleNotifications,
                )
            }
            // Only a daily card is recorded as the last daily; a reused playback notification is
            // not.
            if (OngoingNotification.session.value == null) OngoingNotification.setLastDaily(initial)

            // Take the fixed notification slot as the foreground notification. The health
            // service type is only passed on API 34+.
            try {
                ServiceCompat.startForeground(
                    this, OngoingNotification.ID, initial,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH
                    } else {
                        0
                    },
                )
            } catch (e: Exception) {
                // Starting in the foreground can be denied; stop instead of crashing.
                Log.w(TAG, "Could not start step notification", e)
                stopSelf()
                return START_NOT_STICKY
            }
            // Set only after the foreground start succeeded; cleared in onDestroy.
            running = true
            // Ask the update loop to repaint the daily card.
            OngoingNotification.refreshDaily.trySend(Unit)
            // onStartCommand can run many times for one instance; this keeps a single pair of
            // loops. It is never reset, because the loops only end when onDestroy cancels the
            // scope.
            if (!collecting) {
                collecting = true
                startUpdating(session, dailySteps)
            }
        }
        // If the system recreates the service, the checks above run again and stop it when
        // tracking is no longer active.
        return START_STICKY
    }

    /**
     * Keeps the fixed notification slot showing the current daily line, except while a playback
     * session holds it. [latest] holds the newest inputs; posts are paced to at most one per
     * [UPDATE_INTERVAL_MS], and [OngoingNotification.refreshDaily] cuts the pause short.
     */
    private fun startUpdating(session: UserSession, dailySteps: DailyStepsRepository) {
        val app = application as FitnessApplication
        val manager = getSystemService(NotificationManager::class.java)!!
        // Newest (daily line, settings) pair; null until the first one arrives.
        val latest = MutableStateFlow<Pair<DailyLine, AppSettings>?>(null)
        scope.launch {
            // Collecting todaySteps keeps the step pipeline running while the service lives; its
            // value is ignored. Assigning an equal pair to the StateFlow does not wake the loop.
            combine(dailySteps.todaySteps, dailyLine(session), app.settingsRepository.settings) { _, line, settings -> line to settings }
                .collect { latest.value = it }
        }
        // Coalesce loop: posts at most once per interval and skips posting while a playback
        // session holds the slot.
        scope.launch {
            var shown: Pair<DailyLine, AppSettings>? = null
            var lastPosted = 0L
            while (true) {
                // Suspends until the newest pair differs from the one last posted, so equal inputs
                // never cause a repost. Comparison uses Pair equality over both components.
                val next = latest.filterNotNull().first { it != shown }
                if (lastPosted > 0L) {
                    // Remaining pause since the last post, e.g. lastPosted = 100_000 and now =
                    // 130_000 gives 60_000 + 100_000 − 130_000 = 30_000 ms. Skipped before the
                    // first post, so the first card goes out at once.
                    val wait = UPDATE_INTERVAL_MS + lastPosted - OngoingNotification.now()
                    if (wait > 0) {
                        // A refresh request ends the pause early.
                        withTimeoutOrNull(wait) { OngoingNotification.refreshDaily.receive() }
                    }
                }
                // Post the freshest inputs, even if they changed during the pause.
                val current = latest.value ?: next
                if (OngoingNotification.session.value == null) {
                    val post = OngoingNotification.daily(
                        this@StepCounterService,
                        current.first,
                        current.second.accent,
                        current.second.simpleNotifications,
                    )
                    OngoingNotification.setLastDaily(post)
                    // Same id as the foreground notification, so this replaces its content.
                    manager.notify(OngoingNotification.ID, post)
                    shown = current
                    lastPosted = OngoingNotification.now()
                } else {
                    // Wait for a refresh request, then allow the same inputs to be posted again.
                    OngoingNotification.refreshDaily.receive()
                    // Any non-null pair differs from null, so once the playback session lets go of
                    // the slot, the current inputs are posted even if unchanged.
                    shown = null
                }
            }
        }
    }

    /** Activity data the daily line is computed from. */
    private data class Activity(
        val workouts: List<WorkoutSession>,
        val cardio: List<CardioSession>,
        val goals: List<DailyGoal>,
        val completions: List<DailyGoalCompletion>,
        val streak: DailyStreak?,
    )

    /** Live, deduplicated daily-progress line for the currently-signed-in user. */
    private fun dailyLine(session: UserSession): Flow<DailyLine> {
        val app = application as FitnessApplication
        // Re-key the daily flows only when the date changes, checked every DAY_CHECK_MS.
        val day = flow { while (true) { emit(LocalDate.now()); delay(DAY_CHECK_MS) } }.distinctUntilChanged()
        /**
         * transformLatest cancels the previous day's flows when a new date arrives.
         */
        return day.transformLatest { date ->
            val startOfDay = GoalDateUtils.startOfDay()
            val activityFlow = combine(
                session.repository.observeSessions(),
                session.cardioRepository.observeCardioSessions(),
                session.goalRepository.observeGoalsForDay(startOfDay),
                session.goalRepository.observeCompletionsForDay(startOfDay),
                session.goalRepository.observeStreak(),
            ) { workouts, cardio, goals, completions, streak ->
                Activity(workouts, cardio, goals, completions, streak)
            }
            // Suspends for the whole day, until a new date cancels it.
            emitAll(
                combine(activityFlow, session.activityTotalsRepository.totals, session.hydrationRepository.observeTotalMlForDay(startOfDay), app.settingsRepository.settings) { activity, totals, waterMl, settings ->
                    val progress = GoalProgress.computeMetricsForDay(activity.workouts, activity.cardio, startOfDay, totals, waterMl)
                    // Today's goals with their done flags.
                    val todayGoals = TodaySummary.goals(activity.goals, progress, activity.completions)
                    DailyLine(
                        steps = progress.steps,
                        stepGoal = TodaySummary.stepGoal(activity.goals),
                        distanceMeters = progress.distanceMeters,
                        calories = progress.calories,
                        goalsDone = todayGoals.count { it.done },
                        goalsTotal = todayGoals.size,
                        streakDays = activity.streak.activeStreakDays(),
                        streakQualifiedToday = activity.streak.qualifiedToday(),
                        units = settings.unitSystem,
                    )
                }.distinctUntilChanged(),
            )
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        // Ends both update loops and the flows they collect.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "StepCounterService"
        private const val UPDATE_INTERVAL_MS = 60_000L
        private const val DAY_CHECK_MS = 60_000L

        /**
         * Written on the service instance and read through the companion, so writes are made
         * visible to other threads.
         */
        @Volatile
        var running: Boolean = false
            private set
    }
}
