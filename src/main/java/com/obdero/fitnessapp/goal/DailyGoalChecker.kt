package com.obdero.fitnessapp.goal

import com.obdero.fitnessapp.achievement.AchievementEvaluator
import com.obdero.fitnessapp.data.CardioDao
import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.data.DailyGoalCompletion
import com.obdero.fitnessapp.data.DailyGoalDao
import com.obdero.fitnessapp.data.DailyStreak
import com.obdero.fitnessapp.data.DailyStreakDao
import com.obdero.fitnessapp.data.GoalSnapshotEntity
import com.obdero.fitnessapp.data.StreakDayDao
import com.obdero.fitnessapp.data.StreakDayEntity
import com.obdero.fitnessapp.data.UserProfileDao
import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.data.WaterIntakeDao
import com.obdero.fitnessapp.data.WorkoutDao
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.notifications.NotificationState
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import com.obdero.fitnessapp.steps.StepDates
import com.obdero.fitnessapp.streak.DayVerdict
import com.obdero.fitnessapp.streak.GoalSnapshot
import com.obdero.fitnessapp.streak.GoalSnapshots
import com.obdero.fitnessapp.streak.StreakEngine
import com.obdero.fitnessapp.streak.StreakState
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TYPE_OUTDOOR = "outdoor"
private const val TYPE_INDOOR = "indoor"

/** Whether the streak's last qualifying day is today. */
fun DailyStreak?.qualifiedToday(now: Long = System.currentTimeMillis()): Boolean {
    if (this == null) return false
    // Matches only when lastQualifyingDate was stored as a default-timezone midnight; any other
    // time of day never equals startOfDay(now).
    return lastQualifyingDate == GoalDateUtils.startOfDay(now)
}

/**
 * The streak to display: the current streak while the last qualifying day is
 * today or yesterday, otherwise 0.
 */
fun DailyStreak?.activeStreakDays(
    now: Long = System.currentTimeMillis(),
): Int {
    if (this == null) return 0
    val last = lastQualifyingDate ?: return 0
    val today = GoalDateUtils.startOfDay(now)
    // Yesterday still counts, so the streak stays visible until today ends unmet.
    val activeWithinYesterday = last == today || last == GoalDateUtils.addDays(today, -1)
    return if (activeWithinYesterday) currentStreak else 0
}

/** The same two reads in the plain-function form most callers use. */
@JvmName("qualifiedTodayOf")
fun qualifiedToday(streak: DailyStreak?, now: Long = System.currentTimeMillis()) = streak.qualifiedToday(now)

@JvmName("activeStreakDaysOf")
fun activeStreakDays(streak: DailyStreak?, now: Long = System.currentTimeMillis()) = streak.activeStreakDays(now)

/** A check that always passes. */
internal val alwaysPassingCheck: suspend () -> Boolean = { true }

/**
 * Judges daily goals and the streak. While ready() returns false, the writers return at once and
 * ensureSnapshot stores nothing.
 */
class DailyGoalChecker(
    private val workoutDao: WorkoutDao,
    private val cardioDao: CardioDao,
    private val goalDao: DailyGoalDao,
    private val streakDao: DailyStreakDao,
    private val achievementEvaluator: AchievementEvaluator,
    private val waterIntakeDao: WaterIntakeDao,
    private val userProfileDao: UserProfileDao,
    private val notifier: FitNotifier,
    private val notificationState: NotificationState,
    private val activityTotals: ActivityTotalsRepository,
    private val streakDayDao: StreakDayDao,
    private val ready: suspend () -> Boolean = { true },
) {
    var onGoalsChecked: (suspend () -> Unit)? = null

    // Gets the displayed streak on every recompute in which today qualifies, not only the first
    // time.
    var onTodayCounted: (suspend (Int) -> Unit)? = null
    // Gets only the days finally judged by one recompute, and is never called with an empty list.
    var onDaysJudged: (suspend (List<DayVerdict>) -> Unit)? = null

    suspend fun ensureSnapshot(date: LocalDate = LocalDate.now()): GoalSnapshot {
        streakDayDao.snapshot(date)?.let { return it.toSnapshot() }
        val goals = goalDao.getFixedGoals() + goalDao.getMeasurableCustomGoals()
        // A missing profile or a water goal of zero or less falls back to 2500 ml.
        val water = userProfileDao.get()?.dailyWaterGoalMl?.takeIf { it > 0 } ?: UserProfileDefaults.DEFAULT_WATER_GOAL_ML
        // Not ready: the snapshot is built from the current settings and returned unsaved, so a
        // later call may record different targets.
        if (!ready()) return GoalSnapshots.of(date, goals, water)
        val entity = GoalSnapshotEntity.of(
            GoalSnapshots.of(date, goals, water), System.currentTimeMillis(),
        )
        streakDayDao.insertSnapshot(entity)
        // Reads the row back so the caller gets what is stored for the date rather than the object
        // just built. The !! relies on the insert leaving a row for that date.
        return streakDayDao.snapshot(date)!!.toSnapshot()
    }

    // Only today creates a snapshot on demand. A past day uses the latest snapshot on or before
    // it, or null when none exists.
    suspend fun snapshotFor(date: LocalDate): GoalSnapshot? =
        if (date == LocalDate.now()) ensureSnapshot(date)
        else streakDayDao.latestSnapshotUpTo(date)?.toSnapshot()

    // The goal list with the targets recorded in that day's snapshot.
    suspend fun forDay(goals: List<DailyGoal>, date: LocalDate): List<DailyGoal> =
        GoalSnapshots.applyTo(goals, snapshotFor(date))

    // A setting change never moves a target already recorded in today's
    // snapshot; new or newly created goals join it with their target.
    suspend fun onGoalSettingChanged(goal: DailyGoal, created: Boolean = false) {
        if (!ready()) return
        val today = LocalDate.now()
        val snapshot = ensureSnapshot(today)
        // With no earlier snapshot there is no judged history to protect, so
        // today's targets follow the settings.
        val firstSetup = streakDayDao.anySnapshotBefore(today) == null
        val fixed = !firstSetup && !created && goal.syncId in snapshot.targets
        // A target of zero or less is never written into the snapshot.
        if (fixed || !(goal.targetValue > 0)) return
        streakDayDao.upsertSnapshot(
            GoalSnapshotEntity.of(
                snapshot.copy(targets = snapshot.targets + (goal.syncId to goal.targetValue)),
                System.currentTimeMillis(),
            ),
        )
    }

    // The profile water base replaces today's recorded one only while no
    // earlier snapshot exists.
    suspend fun onWaterBaseChanged(baseMl: Int) {
        if (!ready()) return
        val today = LocalDate.now()
        val snapshot = ensureSnapshot(today)
        if (streakDayDao.anySnapshotBefore(today) != null) return
        if (snapshot.waterMl == baseMl) return
        streakDayDao.upsertSnapshot(
            GoalSnapshotEntity.of(snapshot.copy(waterMl = baseMl), System.currentTimeMillis()),
        )
    }

    // Records today's goal completions, then recomputes the streak.
    suspend fun checkGoals() {
        if (!ready()) return
        val dayStart = GoalDateUtils.startOfDay()
        val dayEnd = GoalDateUtils.addDays(dayStart, 1)
        val today = StepDates.of(dayStart)

        // Fixed goals only gain completions here. Unlike custom goals, a later shortfall leaves
        // today's completion in place.
        for (fg in forDay(goalDao.getFixedGoals(), today)) {
            val current = currentValue(fg.type, dayStart, dayEnd)
            if (current >= fg.targetValue) {
                goalDao.insertCompletion(
                    DailyGoalCompletion(
                        goalId = fg.id,
                        date = dayStart,
                        completedAt = System.currentTimeMillis(),
                    )
                )
            }
        }

        for (cg in forDay(goalDao.getMeasurableCustomGoals(), today)) {
            val current = currentValue(cg.type, dayStart, dayEnd)
            if (current >= cg.targetValue) {
                goalDao.insertCompletion(
                    DailyGoalCompletion(
                        goalId = cg.id,
                        date = dayStart,
                        completedAt = System.currentTimeMillis(),
                    )
                )
            } else {
                // Progress removed after an early completion must not leave the
                // goal showing as done for the rest of the day.
                goalDao.deleteCompletion(cg.id, dayStart)
            }
        }

        // Runs after the completions are written, and before the callback, so listeners see the
        // new streak.
        recomputeStreak()
        onGoalsChecked?.invoke()
    }

    // An unknown type reads as 0.0, so such a goal is met only when its target is zero or less.
    private suspend fun currentValue(type: String, dayStart: Long, dayEnd: Long): Double = when (type) {
        "workout" -> workoutDao.countSessionsInRange(dayStart, dayEnd).toDouble()
        "outdoorCardio" -> cardioDao.countSessionsByTypeInRange("outdoor", dayStart, dayEnd).toDouble()
        "indoorCardio" -> cardioDao.countSessionsByTypeInRange("indoor", dayStart, dayEnd).toDouble()
        "steps" -> activityTotals.current().stepsOn(StepDates.of(dayStart)).toDouble()
        "water" -> waterIntakeDao.sumForDate(dayStart).toDouble()
        "distance" -> activityTotals.current().distanceOn(StepDates.of(dayStart)).toDouble()
        "calories" -> activityTotals.current().caloriesOn(StepDates.of(dayStart)).toDouble()
        else -> 0.0
    }

    // Removes completions of a day whose goals are no longer met. Steps and
    // water goals are skipped.
    suspend fun recheckDay(dayMillis: Long) {
        if (!ready()) return
        val dayStart = GoalDateUtils.startOfDay(dayMillis)
        val dayEnd = GoalDateUtils.addDays(dayStart, 1)
        val goals = forDay(
            goalDao.getFixedGoals() + goalDao.getMeasurableCustomGoals(),
            StepDates.of(dayStart),
        )
        for (goal in goals) {
            if (goal.type == "steps" || goal.type == "water") continue
            val current = currentValue(goal.type, dayStart, dayEnd)
            if (current < goal.targetValue) {
                goalDao.deleteCompletion(goal.id, dayStart)
            }
        }
        // Only a recheck of today recomputes the streak. Past days that are already judged keep
        // their verdict.
        if (dayStart == GoalDateUtils.startOfDay()) recomputeStreak()
        onGoalsChecked?.invoke()
    }

    // Step goal for a day from its snapshot; the current goal when there is none.
    suspend fun stepGoalOn(date: LocalDate): Int {
        val goals = goalDao.getFixedGoals()
        return (snapshotFor(date)?.stepGoal(goals) ?: TodaySummary.stepGoal(goals)).toInt()
    }

    // A day counts when its steps reach the goal; on rest days the day's cardio
    // and workout durations are judged by StreakEngine.
    private suspend fun completedOn(date: LocalDate): Boolean {
        val goal = stepGoalOn(date)
        // A step goal of zero or less never counts by steps.
        val stepsDone = goal > 0 && activityTotals.current().stepsOn(date) >= goal
        if (stepsDone || !StreakEngine.isRestDay(date)) return stepsDone
        // Bounds come from the next day's local midnight rather than start plus 24 hours, so 23-
        // and 25-hour days are covered.
        val start = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val end = date.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val durations = cardioDao.activeSecondsInRange(start, end) +
            workoutDao.durationsInRange(start, end)
        return StreakEngine.dayCounts(date, false, durations)
    }

    // Today's requirement from live step totals rather than completions.
    suspend fun todayRequirement(): StreakRequirement {
        val today = LocalDate.now()
        return GoalCategory.requirement(activityTotals.current().stepsOn(today), stepGoalOn(today))
    }

    suspend fun getStreak(): DailyStreak? = streakDao.get()

    // Serializes read-modify-write of the streak row.
    private val streakMutex = Mutex()

    suspend fun recomputeStreak() {
        if (!ready()) return
        // Callbacks and the notifier run inside this lock. kotlinx Mutex is not reentrant, so a
        // callback that calls recomputeStreak or a mark method would suspend forever.
        streakMutex.withLock {
            recomputeStreakLocked()
        }
    }

    suspend fun revokeTodayIfNotQualifying() = recomputeStreak()

    suspend fun markSaverEarnedSeen() {
        // Same lock as recompute, so a running recompute cannot write back its older copy over
        // this flag.
        streakMutex.withLock {
            val current = streakDao.get() ?: return
            if (!current.saverEarnedNoticeSeen) {
                streakDao.upsert(current.copy(saverEarnedNoticeSeen = true))
            }
        }
    }

    // Marks the saver-used notice as seen.
    suspend fun markSaverNoticeSeen() {
        streakMutex.withLock {
            val current = streakDao.get() ?: return
            if (!current.saverNoticeSeen) streakDao.upsert(current.copy(saverNoticeSeen = true))
        }
    }

    private suspend fun recomputeStreakLocked() {
        // Judges every full day since the last evaluation (at most
        // MAX_CATCH_UP_DAYS); today only counts provisionally.
        val today = LocalDate.now()
        ensureSnapshot(today)
        // With no stored row, the state starts from DailyStreak(0).
        val existing = streakDao.get() ?: DailyStreak(0)
        val seed = stateOf(existing, today)

        val first = seed.lastEvaluated?.plusDays(1)
        // A null lastEvaluated gives an empty sequence, so nothing is pending. Today itself is
        // never pending.
        val pending = generateSequence(first) { it.plusDays(1) }
            .takeWhile { it < today }
            .toList()
            .takeLast(MAX_CATCH_UP_DAYS)
        // Start the catch-up at the first pending day.
        val capped = pending.firstOrNull()?.let {
            // Example: lastEvaluated 400 days ago leaves 399 pending days. The last 366 are kept,
            // from 366 days ago through yesterday, and lastEvaluated becomes 367 days ago.
            seed.copy(lastEvaluated = it.minusDays(1))
        } ?: seed
        // Days outside this map read as not qualifying.
        val qualifiedByDate = pending.associateWith { completedOn(it) }
        val (advanced, judged) = StreakEngine.catchUp(capped, today) { qualifiedByDate[it] == true }
        for (day in judged) {
            streakDayDao.upsertStreakDay(
                StreakDayEntity(day.date, day.status.name),
            )
        }
        // Today counts provisionally and is never finalized.
        val todayQ = completedOn(today)
        val displayed = StreakEngine.shown(advanced, todayQ)

        val todayStart = GoalDateUtils.startOfDay()
        // The longest streak never decreases.
        val longest = maxOf(existing.longestStreak, StreakEngine.best(advanced, todayQ))
        // Today once it qualifies, else yesterday while a streak stands.
        val last = when {
            todayQ -> todayStart
            advanced.base > 0 -> GoalDateUtils.addDays(todayStart, -1)
            else -> null
        }
        val finalized = existing.copy(
            currentStreak = displayed,
            longestStreak = longest,
            lastQualifyingDate = last,
            base = advanced.base,
            saversLeft = advanced.saversLeft,
            daysTowardNextSaver = advanced.daysTowardNextSaver,
            lastEvaluatedDay = advanced.lastEvaluated?.toEpochDay(),
            lastSavedDay = advanced.lastSavedDay?.toEpochDay(),
            lastSavedStreak = advanced.lastSavedStreak,
            saverNoticeSeen = advanced.saverNoticeSeen,
            lastSaverEarnedDay = advanced.lastSaverEarned?.toEpochDay(),
            saverEarnedNoticeSeen = advanced.saverEarnedNoticeSeen,
        )
        // When nothing changed, the row, updatedAt and the secured notice are all left alone.
        if (finalized != existing) {
            streakDao.upsert(finalized.copy(updatedAt = System.currentTimeMillis()))
            if (todayQ) {
                // Only the first recompute that sees today qualify counts as securing it. The
                // notice also needs notificationState to grant the claim for todayStart.
                val secured = existing.lastQualifyingDate == null || existing.lastQualifyingDate != todayStart
                if (secured && notificationState.claimStreakSecured(todayStart)) {
                    notifier.streakSecured(displayed)
                }
            }
        }

        if (judged.isNotEmpty()) {
            onDaysJudged?.invoke(judged)
        }
        if (todayQ) onTodayCounted?.invoke(displayed)
        achievementEvaluator.evaluateStreak(displayed)
    }

    // Streak state from the stored row; a row never evaluated gets a baseline
    // from its legacy counters.
    private fun stateOf(row: DailyStreak, today: LocalDate): StreakState {
        // A row that has been evaluated before restores its full state. Only its saver counters
        // are renormalized.
        row.lastEvaluatedDay?.let {
            // Normalizes the stored saver counters to the five-day refill.
            (StreakEngine.toFiveDayRefill(row.saversLeft, row.daysTowardNextSaver)).let { repaired ->
                return StreakState(
                    base = row.base,
                    best = row.longestStreak,
                    saversLeft = repaired.saversLeft,
                    daysTowardNextSaver = repaired.daysTowardNextSaver,
                    lastEvaluated = LocalDate.ofEpochDay(it),
                    lastSavedDay = row.lastSavedDay?.let { d -> LocalDate.ofEpochDay(d) },
                    lastSavedStreak = row.lastSavedStreak,
                    saverNoticeSeen = row.saverNoticeSeen,
                    lastSaverEarned = row.lastSaverEarnedDay?.let { LocalDate.ofEpochDay(it) },
                    saverEarnedNoticeSeen = row.saverEarnedNoticeSeen,
                )
            }
        }
        // Baseline: the legacy streak through yesterday, leaving out today if
        // it had already counted.
        val todayStart = GoalDateUtils.startOfDay()
        val through = when {
            // Example: a legacy streak of 5 that already counted today gives 4 through yesterday.
            // If yesterday was the last qualifying day, all 5 carry over. Anything older gives 0.
            row.lastQualifyingDate == todayStart -> (row.currentStreak - 1).coerceAtLeast(0)
            row.lastQualifyingDate == GoalDateUtils.addDays(todayStart, -1) -> row.currentStreak
            else -> 0
        }
        return StreakEngine.migrated(through, row.longestStreak, today)
    }

    private companion object {
        /**
         * Covers a full leap year of missed days.
         */
        const val MAX_CATCH_UP_DAYS = 366
    }
}
