package com.obdero.fitnessapp.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.updateAll
import com.obdero.fitnessapp.UserSession
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Widgets aren't live: they only re-render when asked, e.g. through [GlanceAppWidget.updateAll].
 * This object pushes those redraws for the steps and daily widgets.
 *
 *  - [updateNow] and [requestUpdate] redraw right away.
 *  - [stepsChanged] is throttled, so rapid step-counter churn causes at most one redraw per
 *    [STEPS_MIN_INTERVAL_MS].
 *  - [observe] watches the data the widgets show and triggers the matching refresh.
 */
object WidgetUpdater {

    // Minimum gap between throttled steps redraws.
    const val STEPS_MIN_INTERVAL_MS = 1 * 60 * 1000L

    /**
     * Written by stepsChanged on the caller's thread and read by the throttled action on a
     * Default-dispatcher thread, so the latest value must be visible across threads.
     */
    @Volatile
    private var appContext: Context? = null
    /**
     * SupervisorJob keeps one failed redraw from cancelling the scope for later requests.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val stepsThrottle = Throttle(
        intervalMs = STEPS_MIN_INTERVAL_MS,
        scope = scope,
    ) {
        val ctx = appContext
        if (ctx != null) redraw(ctx)
    }
    // Bumped on every redraw so a preview can collect it and re-render.
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version

    suspend fun updateNow(context: Context) {
        // A full redraw also covers steps, so the throttle treats it as a steps redraw and the
        // next throttled one waits a full interval.
        stepsThrottle.ranNow()
        // The application context avoids holding on to an Activity.
        redraw(context.applicationContext)
    }

    private suspend fun redraw(appContext: Context) {
        _version.value++
        StepsWidget().updateAll(appContext)
        DailyWidget().updateAll(appContext)
    }

    fun requestUpdate(context: Context) {
        scope.launch { updateNow(context) }
    }

    /**
     * Called when the step count may have changed. The widgets re-read their data themselves, so
     * this doesn't need to know *what* changed — only that something did. Redraws are throttled.
     */
    fun stepsChanged(context: Context) {
        // The throttled action runs later with no context argument, so it uses this stored one.
        appContext = context.applicationContext
        stepsThrottle.request()
    }

    /** Watches the data the widgets show and refreshes them when it changes. */
    suspend fun observe(context: Context, session: UserSession): Job = coroutineScope {
        // Steps: today's count only, so a date rollover doesn't show yesterday's value as today's.
        launch {
            session.activityTotalsRepository.totals
                .map { it.stepsOn(LocalDate.now()) }
                .distinctUntilChanged()
                .collect { stepsChanged(context) }
        }

        // Everything the Daily widget shows besides the live step count.
        launch {
            // Emits only after every source has emitted once, and the list compares by element
            // equality, so only a real change redraws.
            combine(
                session.hydrationRepository.observeTodayTotalMl(),
                session.userProfileRepository.observeProfile().map { it?.dailyWaterGoalMl },
                session.goalRepository.observeGoalsForToday().map { goals ->
                    goals.firstOrNull { !it.isCustom && it.type == "steps" }?.targetValue
                },
                session.goalRepository.observeStreak(),
                session.app.settingsRepository.settings
                    .map { listOf(it.glassSizeMl, it.themeMode, it.accent) },
            ) { water, waterGoal, stepsGoal, streak, look ->
                listOf(water, waterGoal, stepsGoal, streak, look)
            }
                .distinctUntilChanged()
                .collect { updateNow(context) }
        }
    }
}
