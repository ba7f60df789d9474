package com.obdero.fitnessapp.data

import com.obdero.fitnessapp.goal.DailyGoalChecker
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.goal.GoalDefinitions
import com.obdero.fitnessapp.steps.StepDates
import com.obdero.fitnessapp.streak.GoalSnapshots
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

class GoalRepository(
    private val goalDao: DailyGoalDao,
    private val streakDao: DailyStreakDao,
    private val dailyGoalChecker: DailyGoalChecker,
    private val streakDayDao: StreakDayDao,
) {

    /** All goals with LIVE settings. */
    fun observeGoals(): Flow<List<DailyGoal>> = goalDao.observeAllGoals()

    /**
     * Goals for a specific day with the latest goal snapshot up to that day applied
     * over the live settings.
     */
    fun observeGoalsForDay(dayStart: Long): Flow<List<DailyGoal>> {
        val day = StepDates.of(dayStart)
        // combine waits until both sources have emitted, then reapplies the snapshot whenever
        // either the goals or the snapshot change.
        return combine(
            goalDao.observeAllGoals(),
            streakDayDao.observeSnapshotUpTo(day),
        ) { goals, snapshot -> GoalSnapshots.applyTo(goals, snapshot?.toSnapshot()) }
    }

    /** [observeGoalsForDay] for TODAY, switching whenever GoalDateUtils reports a new day. */
    fun observeGoalsForToday(): Flow<List<DailyGoal>> =
        GoalDateUtils.observeToday().flatMapLatest { observeGoalsForDay(it) }

    /** One-shot snapshot-aware today goals. */
    suspend fun goalsForToday(): List<DailyGoal> =
        observeGoalsForDay(GoalDateUtils.startOfDay()).first()

    /** LOCKED water target baked into [dayStart]'s streak snapshot, or null when there
     *  is no snapshot or no snapshot predates that day. */
    fun observeLockedWaterBase(dayStart: Long): Flow<Int?> {
        val day = StepDates.of(dayStart)
        // The water value only counts as locked when some snapshot exists before this day. That
        // check runs again only when the up-to-day snapshot emits.
        return streakDayDao.observeSnapshotUpTo(day).map { snapshot ->
            val water = snapshot?.waterMl ?: return@map null
            // Nothing counts as locked while no earlier snapshot exists.
            water.takeIf { streakDayDao.anySnapshotBefore(day) != null }
        }
    }

    fun observeStreakDays(from: LocalDate) = streakDayDao.observeStreakDaysFrom(from)

    /** Marks the Saver notice as seen. */
    suspend fun markSaverNoticeSeen() = dailyGoalChecker.markSaverNoticeSeen()

    /** Marks the Saver earned message as seen. */
    suspend fun markSaverEarnedSeen() = dailyGoalChecker.markSaverEarnedSeen()

    /** Cancel a pending target edit: rolls the live target back to the value locked
     *  in today's snapshot. No-op when the goal, today's snapshot or its locked
     *  target is missing. */
    suspend fun cancelPendingChange(goalId: Long) {
        val goal = goalDao.getGoal(goalId) ?: return
        val today = StepDates.of(GoalDateUtils.startOfDay())
        val locked = streakDayDao.snapshot(today)
            ?.toSnapshot()?.targets?.get(goal.syncId) ?: return
        goalDao.updateTarget(goalId, locked)
    }

    /** Goal completions recorded TODAY. */
    fun observeCompletionsForToday(): Flow<List<DailyGoalCompletion>> =
        goalDao.observeCompletionsForDate(GoalDateUtils.startOfDay())

    /** Goal completions recorded on a particular day. */
    fun observeCompletionsForDay(dayStart: Long): Flow<List<DailyGoalCompletion>> =
        goalDao.observeCompletionsForDate(dayStart)

    /** Completion events from [since] onward. */
    fun observeCompletionEventsSince(since: Long): Flow<List<GoalCompletionEvent>> =
        goalDao.observeCompletionEventsSince(since)

    fun observeStreak(): Flow<DailyStreak?> = streakDao.observe()

    /** Inserts the fixed default goals. */
    suspend fun prepopulateIfNeeded() {
        goalDao.insertAll(GoalDefinitions.fixedGoals)
    }

    suspend fun addCustomGoal(title: String, description: String, type: String = "custom", target: Double = 0.0) {
        val newGoal = DailyGoal(
            title = title, description = description, type = type,
            // Only the trackable metric types carry a meaningful target; plain
            // custom goals store none.
            targetValue = if (type == "custom") 0.0 else target,
            isCustom = true, createdByUser = true
        )
        goalDao.insertGoal(newGoal)
        dailyGoalChecker.onGoalSettingChanged(newGoal, created = true)
        // A metric type (e.g. "steps") can be satisfied immediately by data the
        // user already has for today — settle it now.
        if (type != "custom") dailyGoalChecker.checkGoals()
    }

    suspend fun updateCustomGoal(goalId: Long, title: String, description: String, target: Double) {
        goalDao.updateCustomGoal(goalId, title, description, target)
        // The goal is read back after the update so the checker sees the new values. If the row is
        // gone, the notice is skipped but goals are still rechecked.
        goalDao.getGoal(goalId)?.let { dailyGoalChecker.onGoalSettingChanged(it) }
        dailyGoalChecker.checkGoals()
    }

    /** Updates the target on a fixed metric goal, then re-checks the goals. */
    suspend fun updateFixedTarget(goalId: Long, target: Double) {
        goalDao.updateTarget(goalId, target)
        // Read back after the update so the checker gets the new target.
        goalDao.getGoal(goalId)?.let { dailyGoalChecker.onGoalSettingChanged(it) }
        dailyGoalChecker.checkGoals()
    }

    /** Whether target edits take effect TODAY: true while no snapshot predates today. */
    suspend fun editsApplyToday(): Boolean {
        val today = StepDates.of(GoalDateUtils.startOfDay())
        // Today's own snapshot does not count here, only one dated strictly before today.
        return streakDayDao.anySnapshotBefore(today) == null
    }

    /** Recomputes the streak. */
    suspend fun recheckStreak() = dailyGoalChecker.recomputeStreak()

    suspend fun deleteCustomGoal(goalId: Long) = goalDao.deleteCustomGoal(goalId)

    suspend fun markCustomGoalDoneToday(goalId: Long) {
        goalDao.insertCompletion(
            DailyGoalCompletion(
                goalId = goalId,
                date = GoalDateUtils.startOfDay(),
                completedAt = System.currentTimeMillis()
            )
        )
        // Runs after the insert so the new completion counts toward the streak.
        dailyGoalChecker.recomputeStreak()
    }

    suspend fun unmarkCustomGoalToday(goalId: Long) {
        // Matches on the same startOfDay key used when marking, so after midnight this targets the
        // new day.
        goalDao.deleteCompletion(goalId, GoalDateUtils.startOfDay())
    }
}
