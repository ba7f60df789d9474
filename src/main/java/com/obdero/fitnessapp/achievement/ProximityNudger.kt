package com.obdero.fitnessapp.achievement

import com.obdero.fitnessapp.data.AchievementRepository
import com.obdero.fitnessapp.data.CardioDao
import com.obdero.fitnessapp.data.DailyStreakDao
import com.obdero.fitnessapp.data.WorkoutDao
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.notifications.NotificationState
import com.obdero.fitnessapp.units.Units
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Decides when to send a "so close" progress heads-up for an achievement and
 * emits it through [FitNotifier]. There are two triggers:
 *
 *  - [checkCumulative] — reads each still-locked cumulative badge's derived progress
 *    and nudges when it sits inside the nudge window for its target.
 *  - [onLiveProgress] — called with the running per-session value; nudges session
 *    badges when they approach the threshold.
 *
 * Nudges are de-duplicated through [NotificationState.markNudged].
 */
class ProximityNudger(
    private val workoutDao: WorkoutDao,
    private val cardioDao: CardioDao,
    private val streakDao: DailyStreakDao,
    private val achievementRepository: AchievementRepository,
    private val notifier: FitNotifier,
    private val state: NotificationState,
    private val scope: CoroutineScope,
) {

    /**
     * Serializes whole checkCumulative runs so the markNudged and clearNudged decisions for one
     * badge never interleave.
     */
    private val mutex = Mutex()

    /** Achievement ids already handled by live progress, so live ticks don't re-enter. */
    private val liveHandled = mutableSetOf<Long>()

    suspend fun checkCumulative() {
        mutex.withLock {
            val alreadyUnlocked = achievementRepository.getUnlockedIds()
            // Only stored sessions are read, so per-session badges are handled by onLiveProgress.
            // The longest streak is passed as 0, so streak nudges follow the current streak.
            val snapshot = AchievementProgressCalculator.compute(
                workouts = workoutDao.getAllSessions(),
                cardio = cardioDao.getAllCardioSessions(),
                longestDailyGoalStreak = 0,
                currentDailyGoalStreak = streakDao.get().activeStreakDays(),
            )

            for ((id, condition) in AchievementDefinitions.conditions) {
                if (id in alreadyUnlocked) continue
                val progress = snapshot[id] ?: continue
                val threshold = when (condition) {
                    // For example, a target of 1000 gives a threshold of 950, so progress from 950
                    // up to just under 1000 nudges.
                    AchievementCondition.LifetimeCumulative -> progress.target * LIFETIME_NUDGE_FRACTION
                    // A streak target of 7 nudges at 6 days; a count target of 10 nudges at 8 or
                    // 9. Targets of 1 (streak) or 2 (count) give a threshold below 1 and are
                    // skipped.
                    AchievementCondition.StreakLength -> progress.target - 1.0
                    AchievementCondition.Count -> progress.target - 2.0
                    else -> continue // per-session badges are handled by onLiveProgress
                }
                // A target too small to leave a meaningful nudge gap is skipped.
                if (threshold < 1.0) continue
                if (progress.current >= threshold) {
                    // A badge at or past its target but not yet unlocked gets no nudge, and its
                    // flag is not cleared either.
                    if (progress.current >= progress.target) continue // already reached, not close
                    // Notifies only when markNudged returns true, so a badge already marked is not
                    // nudged again until it drops below the window.
                    if (state.markNudged(id)) {
                        notifier.progressNudge(id, cumulativeMessage(id, condition, progress))
                    }
                } else {
                    // Below the nudge window — clear the flag so re-approaching
                    // the same badge nudges again.
                    state.clearNudged(id)
                }
            }
        }
    }

    /**
     * Called with the running per-session [value]. Nudges each session-threshold
     * badge at most once per instance, when the value first lands inside the nudge
     * window. The synchronous gate prevents racing callers; the DB check runs in [scope].
     */
    fun onLiveProgress(metric: SessionMetric, value: Double) {
        for ((id, condition) in AchievementDefinitions.conditions) {
            if (condition !is AchievementCondition.SessionThreshold) continue
            if (condition.metric != metric) continue
            // For example, a 10000-step target nudges for values from 8000 up to 9999.
            if (value < condition.target * SESSION_NUDGE_FRACTION) continue
            if (value >= condition.target) continue

            // Ids are never removed from this set, so each badge gets at most one live attempt per
            // instance.
            val firstCrossing = synchronized(liveHandled) { liveHandled.add(id) }
            if (!firstCrossing) continue

            scope.launch {
                // Runs after the gate, so an already unlocked badge still takes its slot in
                // liveHandled and is not checked again.
                if (id in achievementRepository.getUnlockedIds()) return@launch
                if (state.markNudged(id)) {
                    notifier.progressNudge(id, sessionMessage(id, condition, value))
                }
            }
        }
    }

    private fun cumulativeMessage(id: Long, condition: AchievementCondition, p: AchievementProgress): String {
        val remaining = p.target - p.current
        val name = achievementTitle(id)
        return when (condition) {
            AchievementCondition.StreakLength -> {
                // Truncation can give 0 for a fractional remainder such as 0.5; the floor keeps
                // the text at "1 more day".
                val days = remaining.toInt().coerceAtLeast(1)
                "$days more day${if (days == 1) "" else "s"} and $name is yours."
            }
            AchievementCondition.LifetimeCumulative ->
                "${Units.decimal(remaining, 1)} more ${p.unit} and $name is yours."
            else ->
                "So close — ${Units.count(remaining.toLong())} more ${p.unit} for your $name badge"
        }
    }

    private fun sessionMessage(
        id: Long,
        condition: AchievementCondition.SessionThreshold,
        value: Double,
    ): String {
        val remaining = condition.target - value
        val phrase = when (condition.metric) {
            SessionMetric.STEPS -> "${Units.count(remaining.toLong())} more steps"
            // Converts meters to km, so 1250 m remaining becomes 1.25.
            SessionMetric.OUTDOOR_DISTANCE_METERS ->
                "${Units.decimal(remaining / 1000.0, 2)} more km"
        }
        return "So close — $phrase for your ${achievementTitle(id)} badge"
    }

    /**
     * getValue throws if the id is absent from byId.
     */
    private fun achievementTitle(id: Long): String =
        AchievementDefinitions.byId.getValue(id).title
}

// Lifetime cumulative badges nudge within 5% of their target.
private const val LIFETIME_NUDGE_FRACTION = 0.95
// Live session badges nudge once they reach 80% of the goal.
private const val SESSION_NUDGE_FRACTION = 0.8
