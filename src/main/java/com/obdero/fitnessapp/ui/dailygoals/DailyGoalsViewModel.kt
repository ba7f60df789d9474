/*
 * Builds the state of a daily-goals screen for one selected day and sends the user's edits to the
 * repositories. selectedDay drives dayInputs through flatMapLatest, so picking another day drops
 * the old day's queries. uiState then merges that day, its inputs, the streak and the profile.
 * From these it derives metrics, per-goal progress, water targets, the streak requirement, the
 * latest session and a hint. Writes run in viewModelScope and change nothing here directly: the
 * updated repository flows feed back into uiState.
 */
package com.obdero.fitnessapp.ui.dailygoals

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.GoalRepository
import com.obdero.fitnessapp.data.HydrationRepository
import com.obdero.fitnessapp.data.UserProfileRepository
import com.obdero.fitnessapp.data.WorkoutRepository
import com.obdero.fitnessapp.goal.GoalCategory
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.goal.GoalProgress
import com.obdero.fitnessapp.goal.TodaySummary
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.hydration.WaterGoalRepository
import com.obdero.fitnessapp.stats.ActivityTotals
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import com.obdero.fitnessapp.steps.DailyStepsRepository
import com.obdero.fitnessapp.steps.StepDates
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * waterGoals may be null, and then setWaterGoal writes the target to the user profile instead.
 */
class DailyGoalsViewModel(
    private val goalRepository: GoalRepository,
    workoutRepository: WorkoutRepository,
    cardioRepository: CardioRepository,
    private val hydrationRepository: HydrationRepository,
    private val userProfileRepository: UserProfileRepository,
    dailyStepsRepository: DailyStepsRepository,
    activityTotals: ActivityTotalsRepository,
    private val waterGoals: WaterGoalRepository? = null,
) : ViewModel() {

    /**
     * Starts at the start of today; selectDay clamps later values to today, so this never holds a
     * future day.
     */
    private val selectedDay = MutableStateFlow(GoalDateUtils.startOfDay())

    /**
     * The first combine fills lockedWater, waterMl and totals with placeholders that the second
     * combine always overwrites through copy. The step count from stepsOn is discarded in the
     * lambda, so that flow only makes the pipeline emit again when steps change. Nothing is
     * emitted until all nine source flows have emitted at least once.
     */
    private val dayInputs = selectedDay.flatMapLatest { day ->
        combine(
            goalRepository.observeGoalsForDay(day),
            goalRepository.observeGoals(),
            goalRepository.observeCompletionsForDay(day),
            workoutRepository.observeSessions(),
            cardioRepository.observeCardioSessions(),
        ) { goals, settings, completions, workouts, cardio ->
            DayInputs(
                goals = goals,
                settings = settings,
                lockedWater = null,
                completedIds = completions.map { it.goalId }.toSet(),
                workouts = workouts,
                cardio = cardio,
                waterMl = 0,
                totals = ActivityTotals.EMPTY,
            )
        }.combine(
            combine(
                dailyStepsRepository.stepsOn(StepDates.of(day)),
                activityTotals.totals,
                hydrationRepository.observeTotalMlForDay(day),
                goalRepository.observeLockedWaterBase(day),
            ) { _, totals, water, lockedWater ->
                Triple(totals, water, lockedWater)
            }
        ) { base, (totals, water, lockedWater) ->
            base.copy(lockedWater = lockedWater, waterMl = water, totals = totals)
        }
    }

    /**
     * WhileSubscribed(5_000) keeps the upstream alive for five seconds after the last collector
     * leaves. Until the first emission, value is the default DailyGoalsUiState().
     */
    val uiState: StateFlow<DailyGoalsUiState> = combine(
        selectedDay,
        dayInputs,
        goalRepository.observeStreak(),
        userProfileRepository.observeProfile(),
    ) { day, inputs, streak, profile ->
        val metrics = GoalProgress.computeMetricsForDay(
            inputs.workouts, inputs.cardio, day, inputs.totals, inputs.waterMl,
        )
        // Today's start is read from the clock on every emission, so a screen left open past
        // midnight stops treating the old day as today.
        val isToday = day == GoalDateUtils.startOfDay()
        val settingsById = inputs.settings.associateBy { it.id }
        val goalItems = inputs.goals.map { goal ->
            val progress = GoalProgress.progressFor(goal, metrics)
            // Custom goals count as done only through a recorded completion. Other goals are also
            // done when progress reaches the target, e.g. 8000 steps against a target of 8000.
            val done = if (goal.type == "custom") {
                goal.id in inputs.completedIds
            } else {
                progress >= goal.targetValue || goal.id in inputs.completedIds
            }
            // settings are the current stored goals, while goal comes from the day's snapshot. For
            // example, a snapshot target of 8000 and a stored 10000 give pendingTarget 10000, but
            // only on today and only for non-custom goals.
            val setting = settingsById[goal.id]
            // A stored target that differs from today's snapshot is shown as pending.
            val pendingTarget = if (setting != null && isToday && goal.type != "custom" &&
                setting.targetValue != goal.targetValue
            ) setting.targetValue else null
            GoalUiItem(goal, progress, done, pendingTarget)
        }
        val fixedItems = goalItems.filter { !it.goal.isCustom }
        // When the day has no fixed steps or calories goal, the targets fall back to
        // DEFAULT_STEP_GOAL and 150.0.
        val stepsGoal = fixedItems.firstOrNull { it.goal.type == "steps" }?.goal?.targetValue ?: TodaySummary.DEFAULT_STEP_GOAL.toDouble()
        val calGoal = fixedItems.firstOrNull { it.goal.type == "calories" }?.goal?.targetValue ?: 150.0
        // The water target depends on the profile, the minutes of the day's sessions and the
        // locked base. Its todayMl becomes the goal that the hint compares with waterMl.
        val waterState = WaterGoalRepository.state(
            profile = profile,
            sessionMinutes = WaterGoalRepository.sessionMinutes(day, inputs.cardio, inputs.workouts),
            lockedBaseMl = inputs.lockedWater,
        )
        val goalToday = waterState.todayMl
        // toInt truncates, so a steps goal of 7500.9 is checked as 7500.
        val requirement = GoalCategory.requirement(metrics.steps, stepsGoal.toInt())
        val nextDay = GoalDateUtils.addDays(day, 1)
        // Only sessions dated before the next day's start count, so a past day ignores later
        // sessions. Workouts carry type "workout" with zero seconds, distance and steps.
        // maxByOrNull returns null when there are none, and on equal dates it keeps the first
        // match, which is the cardio entry.
        val latest = (
            inputs.cardio.filter { it.date < nextDay }.map {
                LatestSession(it.type, it.id, it.date, it.activeSec, it.distanceMeters, it.steps, it.activityKind, it.name)
            } + inputs.workouts.filter { it.date < nextDay }.map {
                LatestSession("workout", it.id, it.date, 0, 0.0, 0)
            }
        ).maxByOrNull { it.date }
        DailyGoalsUiState(
            loading = false,
            dayStart = day,
            isToday = isToday,
            steps = metrics.steps,
            stepsGoal = stepsGoal,
            calories = metrics.calories,
            caloriesGoal = calGoal,
            waterMl = inputs.waterMl,
            waterGoalMl = goalToday,
            water = waterState,
            fixedItems = fixedItems,
            customItems = goalItems.filter { it.goal.isCustom },
            currentStreak = activeStreakDays(streak),
            streakQualified = requirement.isMet,
            streakMissing = requirement.missingSummary(),
            latestSession = latest,
            hint = hint(
                metrics.steps >= stepsGoal,
                metrics.calories >= calGoal,
                inputs.waterMl >= goalToday,
            ),
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DailyGoalsUiState())

    /**
     * Stays false until the init load finishes; updateFixedTarget reloads it.
     */
    val editsApplyToday = MutableStateFlow(false)

    init {
        viewModelScope.launch { editsApplyToday.value = goalRepository.editsApplyToday() }
    }

    /**
     * Lists the unmet goals in fixed order. Steps met with the other two unmet gives "Calories and
     * Hydration are still waiting for an update."
     */
    private fun hint(stepsDone: Boolean, calDone: Boolean, waterDone: Boolean): String {
        val missing = buildList {
            if (!stepsDone) add("Steps")
            if (!calDone) add("Calories")
            if (!waterDone) add("Hydration")
        }
        return when (missing.size) {
            0 -> "Every ring is closed today. Nice work."
            1 -> "${missing.first()} is the only goal waiting for an update."
            else -> "${missing.dropLast(1).joinToString(", ")} and ${missing.last()} are still waiting for an update."
        }
    }

    fun selectDay(dayStart: Long) {
        // Normalises any timestamp to its day start, and a future day becomes today.
        selectedDay.value = GoalDateUtils.startOfDay(dayStart).coerceAtMost(GoalDateUtils.startOfDay())
    }

    fun logWater(amountMl: Int) {
        viewModelScope.launch { hydrationRepository.logWater(amountMl) }
    }

    fun undoLastWater() {
        viewModelScope.launch { hydrationRepository.undoLastToday() }
    }

    /**
     * Without waterGoals, useSuggestion is ignored and ml goes straight to the profile.
     */
    fun setWaterGoal(ml: Int, useSuggestion: Boolean = false) {
        viewModelScope.launch {
            val repo = waterGoals
            if (repo == null) {
                userProfileRepository.updateWaterGoal(ml)
                return@launch
            }
            if (useSuggestion) repo.useSuggestion() else {
                // Reads the current uiState value, so while nothing collects it, this may be the
                // default state, and the equality skip compares against that value.
                val current = uiState.value.water
                if (current?.baseMl == ml) return@launch
                repo.setManual(ml)
            }
        }
    }

    fun addCustomGoal(title: String, description: String, type: String, target: Double) {
        viewModelScope.launch { goalRepository.addCustomGoal(title, description, type, target) }
    }

    fun updateCustomGoal(goalId: Long, title: String, description: String, target: Double) {
        viewModelScope.launch { goalRepository.updateCustomGoal(goalId, title, description, target) }
    }

    fun deleteCustomGoal(goalId: Long) {
        viewModelScope.launch { goalRepository.deleteCustomGoal(goalId) }
    }

    fun updateFixedTarget(goalId: Long, target: Double) {
        viewModelScope.launch {
            goalRepository.updateFixedTarget(goalId, target)
            // Re-reads the flag after the target write completes, so it reflects the repository's
            // state after the change.
            editsApplyToday.value = goalRepository.editsApplyToday()
        }
    }

    fun cancelPendingChange(goalId: Long) {
        viewModelScope.launch { goalRepository.cancelPendingChange(goalId) }
    }

    /**
     * done picks the mark or unmark call; the resulting completions reach the screen through
     * observeCompletionsForDay.
     */
    fun setChecklistDone(goalId: Long, done: Boolean) {
        viewModelScope.launch {
            if (done) goalRepository.markCustomGoalDoneToday(goalId)
            else goalRepository.unmarkCustomGoalToday(goalId)
        }
    }

    /**
     * Holds the same dependencies as the view model and passes them through unchanged, including a
     * null waterGoals.
     */
    class Factory(
        private val goalRepository: GoalRepository,
        private val workoutRepository: WorkoutRepository,
        private val cardioRepository: CardioRepository,
        private val hydrationRepository: HydrationRepository,
        private val userProfileRepository: UserProfileRepository,
        private val dailyStepsRepository: DailyStepsRepository,
        private val activityTotals: ActivityTotalsRepository,
        private val waterGoals: WaterGoalRepository? = null,
    ) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always builds a DailyGoalsViewModel, so the cast holds
         * only when that class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DailyGoalsViewModel(
                goalRepository, workoutRepository, cardioRepository, hydrationRepository,
                userProfileRepository, dailyStepsRepository, activityTotals, waterGoals,
            ) as T
    }
}
