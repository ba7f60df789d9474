/*
 * Builds the home screen's single state stream by merging workout, cardio, goal, hydration,
 * profile, step, settings, streak and inbox flows. It also passes the screen's water, saver and
 * step-permission actions on to the repositories. Repository data first goes into intermediate
 * combined flows: activity, steps, the streak strip and unread inbox. From there, build turns
 * today's sessions and goals into a HomeUiState, and two outer combine layers add the water goal,
 * step status, streak card and glass size. The state is shared through stateIn while subscribed.
 * The actions read uiState.value for the glass size and water base, so before the first emission
 * they see the default HomeUiState.
 */
package com.obdero.fitnessapp.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.data.AchievementRepository
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.data.DailyGoalCompletion
import com.obdero.fitnessapp.data.DailyStreak
import com.obdero.fitnessapp.data.GoalRepository
import com.obdero.fitnessapp.data.HydrationRepository
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.StreakDayEntity
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.data.UserProfileRepository
import com.obdero.fitnessapp.data.WorkoutRepository
import com.obdero.fitnessapp.data.WorkoutSession
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.goal.GoalProgress
import com.obdero.fitnessapp.goal.TodaySummary
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.goal.qualifiedToday
import com.obdero.fitnessapp.hydration.WaterGoalRepository
import com.obdero.fitnessapp.stats.ActivityTotals
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import com.obdero.fitnessapp.steps.DailyStepsRepository
import com.obdero.fitnessapp.steps.StepDates
import com.obdero.fitnessapp.steps.StepTrackingStatus
import com.obdero.fitnessapp.streak.StreakUi
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.inbox.InboxEvent
import com.obdero.fitnessapp.ui.inbox.InboxFeed
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * waterGoals is optional; when it is null the water-goal actions below do nothing, except
 * setWaterSettings, which falls back to the profile's water goal. friendEvents defaults to a flow
 * of one empty list, so the unread check still has a value to combine.
 */
class HomeViewModel(
    workoutRepository: WorkoutRepository,
    cardioRepository: CardioRepository,
    goalRepository: GoalRepository,
    private val hydrationRepository: HydrationRepository,
    private val userProfileRepository: UserProfileRepository,
    achievementRepository: AchievementRepository,
    private val settingsRepository: SettingsRepository,
    private val dailyStepsRepository: DailyStepsRepository,
    activityTotals: ActivityTotalsRepository,
    private val waterGoals: WaterGoalRepository? = null,
    friendEvents: Flow<List<InboxEvent>> = flowOf(emptyList()),
) : ViewModel() {

    /** The live step-tracking permission state. */
    private val stepStatus = MutableStateFlow(dailyStepsRepository.status())

    /**
     * Today's phone step count together with the tracking status.
     * Re-subscribes whenever the status changes.
     */
    private val dailySteps = stepStatus.flatMapLatest { status ->
        combine(
            dailyStepsRepository.todaySteps,
            dailyStepsRepository.notReporting,
        ) { stepsToday, notReporting ->
            StepData(steps = stepsToday, status = status, notReporting = notReporting)
        }
    }

    // Phone step data paired with the activity totals.
    private val steps: Flow<Pair<StepData, ActivityTotals>> =
        combine(dailySteps, activityTotals.totals) { d, a -> d to a }

    /**
     * combine waits until all five flows have emitted once, then re-emits with the latest of each
     * whenever any one changes. In setCounts each session id maps to its number of sets, e.g. a
     * session with id 7 and 3 sets gives 7 to 3.
     */
    private val activity = combine(
        workoutRepository.observeSessionsWithSets(),
        cardioRepository.observeCardioSessions(),
        goalRepository.observeGoalsForToday(),
        goalRepository.observeCompletionsForToday(),
        goalRepository.observeStreak(),
    ) { withSets, cardio, goals, completions, streak ->
        ActivityData(
            workouts = withSets.map { it.session },
            setCounts = withSets.associate { it.session.id to it.sets.size },
            cardio = cardio,
            goals = goals,
            completions = completions,
            streak = streak,
        )
    }

    /**
     * The last 7 calendar days (today last) for the streak-card strip.
     * Re-keys on the clock's day so the window moves across midnight.
     */
    private val streakDays: Flow<List<StreakDayEntity>> =
        GoalDateUtils.observeToday().flatMapLatest { today ->
            val from = StepDates.of(today).minusDays(6L)
            // from is six days before today, so the query covers seven days including today.
            // flatMapLatest cancels the previous day's query when the day changes.
            goalRepository.observeStreakDays(from)
        }

    // True when the newest feed event is newer than the moment the user last
    // opened the Inbox.
    private val unreadInbox: Flow<Boolean> =
        combine(
            InboxFeed.latestEventTime(achievementRepository, goalRepository, friendEvents),
            settingsRepository.settings,
        ) { latest, settings -> latest != null && latest > settings.inboxLastSeenAt }

    /**
     * Combines are nested because the typed combine overloads take at most five flows. Pairs carry
     * the extra values through, and destructuring unpacks them. The locked water base is re-keyed
     * on the day like streakDays. WhileSubscribed(5_000) keeps the upstream queries running for
     * five seconds after the last collector leaves, so a brief gap such as a configuration change
     * does not restart them all.
     */
    val uiState: StateFlow<HomeUiState> =
        combine(
            combine(
                activity,
                hydrationRepository.observeTodayTotalMl(),
                combine(
                    userProfileRepository.observeProfile(),
                    GoalDateUtils.observeToday().flatMapLatest { today ->
                        goalRepository.observeLockedWaterBase(today)
                    },
                ) { profile, locked -> profile to locked },
                unreadInbox,
                steps,
            ) { data, water, (profile, lockedWaterBase), unread, (dailySteps, totals) ->
                val sessionMinutes = WaterGoalRepository.sessionMinutes(
                    GoalDateUtils.startOfDay(), data.cardio, data.workouts,
                )
                // The water goal state is derived from the profile, today's session minutes from
                // the same cardio and workout lists, and today's locked base.
                val waterState = WaterGoalRepository.state(profile, sessionMinutes, lockedWaterBase)
                // build uses waterMl only to compute metrics, so copy puts it on the state along
                // with the step and water fields that build does not set.
                build(
                    data = data,
                    waterMl = water,
                    profile = profile,
                    unread = unread,
                    totals = totals,
                ).copy(
                    stepTracking = dailySteps.status,
                    stepsNotReporting = dailySteps.notReporting,
                    waterMl = water,
                    water = waterState,
                    waterGoalMl = waterState.todayMl,
                )
            },
            // Settings and the streak strip combine in so a change to either
            // re-emits the state on its own.
            settingsRepository.settings,
            streakDays,
        ) { state, settings, days ->
            state.copy(
                streak = StreakUi.of(
                    row = state.streakRow,
                    days = days,
                    today = LocalDate.now(),
                    todaySteps = state.todaySteps,
                    stepGoal = state.stepsGoal.toInt(),
                ),
                glassSizeMl = settings.glassSizeMl,
            )
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeUiState())

    /**
     * The constructor parameter goalRepository is not a property, so the methods below reach the
     * repository through this field.
     */
    private val goals: GoalRepository = goalRepository

    /**
     * The write runs in viewModelScope, so it is cancelled if the ViewModel is cleared before it
     * finishes.
     */
    fun saverEarnedShown() { viewModelScope.launch { goals.markSaverEarnedSeen() } }

    /** Marks the saver notice as seen. */
    fun saverNoticeShown() { viewModelScope.launch { goals.markSaverNoticeSeen() } }

    /**
     * Logs one glass at the current glass size, then calls [onLogged] with the
     * new entry id and the size.
     */
    fun addGlass(onLogged: (entryId: Long, ml: Int) -> Unit) {
        // The size is read once, before launching, so the amount logged and the amount passed to
        // onLogged are always the same value even if the setting changes meanwhile.
        val ml = uiState.value.glassSizeMl
        viewModelScope.launch {
            val id = hydrationRepository.logWater(ml)
            // This runs after the insert returns, in viewModelScope's Main context. The id can be
            // handed to undoGlass.
            onLogged(id, ml)
        }
    }

    /** Undoes a just-logged glass by removing that exact entry. */
    fun undoGlass(entryId: Long) {
        // Unlike removeLastWater, this targets the given entry regardless of anything logged after
        // it.
        viewModelScope.launch { hydrationRepository.removeEntry(entryId) }
    }

    /** Removes the most recent check-in of today. */
    fun removeLastWater() {
        viewModelScope.launch { hydrationRepository.undoLastToday() }
    }

    /**
     * Saves the water goal + glass default from the tap-to-edit sheet.
     * With a water-goal provider, a value that differs from the computed base
     * sets a manual goal; an unchanged value saves nothing. Without a provider
     * the goal is saved on the profile. The glass size saves on every path.
     */
    fun setWaterSettings(goalMl: Int, glassSizeMl: Int, useSuggestion: Boolean = false) {
        viewModelScope.launch {
            // Read once into a local so the later branches treat it as non-null after the first
            // check.
            val provider = waterGoals
            // Branch order decides the outcome. A missing provider comes first, so useSuggestion
            // is ignored there. With a provider, useSuggestion comes before the comparison, so
            // goalMl is ignored when it is true.
            when {
                provider == null ->
                    userProfileRepository.updateWaterGoal(goalMl)
                useSuggestion -> provider.useSuggestion()
                // When water is null, baseMl reads as null and any goalMl differs, so a manual
                // goal is set. E.g. with base 2500, goalMl 2500 saves nothing and goalMl 2700 sets
                // a manual goal of 2700.
                goalMl != uiState.value.water?.baseMl -> provider.setManual(goalMl)
                // Unchanged from the base: nothing to save.
                else -> Unit
            }
            // Runs after the goal write in the same coroutine, so the two saves happen in that
            // order.
            settingsRepository.setGlassSize(glassSizeMl)
        }
    }

    fun useWaterSuggestion() {
        // When waterGoals is null the ?. call is skipped and nothing is saved. keepWaterGoal and
        // dismissWaterNotice below behave the same way.
        viewModelScope.launch { waterGoals?.useSuggestion() }
    }

    fun keepWaterGoal() {
        viewModelScope.launch { waterGoals?.keepMine() }
    }

    fun dismissWaterNotice() {
        viewModelScope.launch { waterGoals?.dismissNotice() }
    }

    /** True when more than 1000 ml were logged in the last hour. */
    suspend fun drankALotThisHour(): Boolean =
        hydrationRepository.mlInLastHour() > 1000

    /**
     * Maps one snapshot of activity, water, profile, inbox and totals to the state's activity
     * fields. The step status, water goal state, streak card and glass size are added afterwards
     * by uiState.
     */
    private fun build(
        data: ActivityData,
        waterMl: Int,
        profile: UserProfile?,
        unread: Boolean,
        totals: ActivityTotals,
    ): HomeUiState {
        // Read on every call rather than stored, so a rebuild after midnight uses the new day's
        // start.
        val todayStart = GoalDateUtils.startOfDay()
        val metrics = GoalProgress.computeMetricsForDay(
            data.workouts, data.cardio, todayStart, totals, waterMl,
        )
        // Each status pairs a goal with its progress from metrics and today's completions; done is
        // taken from it as is.
        val statuses = TodaySummary.goals(data.goals, metrics, data.completions)
        val todayGoals = statuses.map { status ->
            HomeGoal(
                goalId = status.goal.id,
                type = status.goal.type,
                title = GoalProgress.shortTitle(status.goal),
                progress = GoalProgress.progressLabel(status.goal, status.progress),
                done = status.done,
            )
        }

        // Workout sessions have no duration, distance or steps here, so those are zero. The set
        // count comes from setCounts, or 0 when the session has no entry.
        val workoutItems = data.workouts.map { session ->
            RecentActivityItem(
                id = session.id,
                type = "workout",
                date = session.date,
                title = ActivityNames.of("workout"),
                durationSec = 0,
                distanceMeters = 0.0,
                steps = 0,
                setCount = data.setCounts[session.id] ?: 0,
            )
        }
        // Cardio items take their own type and name and do not pass a set count.
        val cardioItems = data.cardio.map { session ->
            RecentActivityItem(
                id = session.id,
                type = session.type,
                date = session.date,
                title = session.name,
                durationSec = session.activeSec,
                distanceMeters = session.distanceMeters,
                steps = session.steps,
            )
        }
        // Merges both lists, sorts them newest first by date and keeps at most two. The sort is
        // stable, so on equal dates a workout stays ahead of a cardio session.
        val recent = (workoutItems + cardioItems).sortedByDescending { it.date }.take(2)

        // First word of the trimmed full name; empty when there is no name.
        val fullName = profile?.fullName?.trim().orEmpty()
        // substringBefore returns the whole string when there is no space. A two-word name gives
        // its first word, and a one-word name is kept whole.
        val firstName = fullName.substringBefore(' ')

        val streak = data.streak
        // loading is false because build only runs once every combined flow has emitted. stepsGoal
        // becomes a Double here and is turned back into an Int for StreakUi.of.
        return HomeUiState(
            loading = false,
            firstName = firstName,
            photoJpeg = profile?.photoJpeg,
            currentStreak = activeStreakDays(streak),
            streakDoneToday = qualifiedToday(streak),
            todaySteps = metrics.steps,
            stepsGoal = TodaySummary.stepGoal(data.goals).toDouble(),
            todayDistanceMeters = metrics.distanceMeters,
            todayCalories = metrics.calories,
            // Calories need a body weight on the profile.
            weightMissing = !(profile != null && profile.weightKg > 0),
            todayActiveSec = metrics.activeSeconds,
            goals = todayGoals,
            goalsCompleted = todayGoals.count { it.done },
            goalsTotal = todayGoals.size,
            recentActivity = recent,
            hasUnreadInbox = unread,
            streakRow = streak,
        )
    }

    /**
     * Re-reads the step permission state, e.g. after it was changed outside
     * the app.
     */
    fun recheckStepPermission() {
        // A new status makes flatMapLatest in dailySteps drop the old step subscription and start
        // another. A StateFlow does not re-emit an equal value, so nothing restarts if the status
        // is unchanged.
        stepStatus.value = dailyStepsRepository.status()
    }

    /**
     * Holds the dependencies so the framework can create HomeViewModel with constructor arguments.
     * It ignores modelClass and always builds a HomeViewModel.
     */
    class Factory(
        private val workoutRepository: WorkoutRepository,
        private val cardioRepository: CardioRepository,
        private val goalRepository: GoalRepository,
        private val hydrationRepository: HydrationRepository,
        private val userProfileRepository: UserProfileRepository,
        private val achievementRepository: AchievementRepository,
        private val settingsRepository: SettingsRepository,
        private val dailyStepsRepository: DailyStepsRepository,
        private val activityTotals: ActivityTotalsRepository,
        private val waterGoals: WaterGoalRepository? = null,
        private val friendEvents: Flow<List<InboxEvent>> = flowOf(emptyList()),
    ) : ViewModelProvider.Factory {
        /**
         * The cast to T cannot be checked at runtime because of type erasure, hence the
         * suppression.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            HomeViewModel(
                workoutRepository,
                cardioRepository,
                goalRepository,
                hydrationRepository,
                userProfileRepository,
                achievementRepository,
                settingsRepository,
                dailyStepsRepository,
                activityTotals,
                waterGoals,
                friendEvents,
            ) as T
    }
}

// Today's sessions, goals, completions and streak, with the set count per workout session.
private data class ActivityData(
    val workouts: List<WorkoutSession>,
    val setCounts: Map<Long, Int>,
    val cardio: List<CardioSession>,
    val goals: List<DailyGoal>,
    val completions: List<DailyGoalCompletion>,
    val streak: DailyStreak?,
)

// Today's phone step count, the step-tracking status, and whether the step
// sensor is not reporting.
private data class StepData(val steps: Int, val status: StepTrackingStatus, val notReporting: Boolean)
