/*
 * Builds the history screen state by merging strength workouts and cardio sessions into one list,
 * then filtering by type and month, ordering, grouping by month and totalling. Data flows from the
 * two repositories into allItems, and uiState then combines that list with the two private filter
 * flows, the settings flow and the shared activity totals. setFilter and setMonthFilter write the
 * private flows directly, while toggleSortOrder writes to settings, and the new order comes back
 * through the settings flow. Any upstream emission recomputes the whole state.
 */
package com.obdero.fitnessapp.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.WorkoutRepository
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import com.obdero.fitnessapp.stats.StatsDateUtils
import com.obdero.fitnessapp.steps.StepDates
import com.obdero.fitnessapp.workout.groupSetsByExercise
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HistoryViewModel(
    workoutRepository: WorkoutRepository,
    cardioRepository: CardioRepository,
    private val settingsRepository: SettingsRepository,
    private val activityTotals: ActivityTotalsRepository
) : ViewModel() {

    private val filter = MutableStateFlow(HistoryFilter.ALL)
    /**
     * Null means no month is selected; otherwise it must equal a StatsDateUtils.startOfMonth
     * value, because the month filter below compares with ==.
     */
    private val monthFilter = MutableStateFlow<Long?>(null)

    /**
     * Re-emits whenever either repository emits; workouts with no sets are dropped here, so they
     * count neither in the list nor in hasAnyHistory.
     */
    private val allItems: Flow<List<HistoryItem>> = combine(
        workoutRepository.observeSessionsWithSets(),
        cardioRepository.observeCardioSessions()
    ) { workoutSessions, cardioSessions ->
        val workoutItems = workoutSessions
            .filter { it.sets.isNotEmpty() }
            .map { session ->
                HistoryItem.Workout(
                    id = session.session.id,
                    date = session.session.date,
                    notes = session.session.notes,
                    exerciseCount = groupSetsByExercise(session.sets).size,
                    setCount = session.sets.size
                )
            }
        val cardioItems = cardioSessions.map { session ->
            HistoryItem.Cardio(
                id = session.id,
                date = session.date,
                type = session.type,
                durationSec = session.activeSec,
                distanceMeters = session.distanceMeters,
                steps = session.steps,
                avgPace = session.avgPace,
                notes = session.notes,
                activityKind = session.activityKind,
                name = session.name,
                segments = session.segments
            )
        }
        // The list is left unsorted here; ordering is applied in uiState.
        workoutItems + cardioItems
    }

    /**
     * Until the first combined emission, collectors see the default HistoryUiState();
     * WhileSubscribed(5000) keeps the upstream flows running for five seconds after the last
     * collector leaves.
     */
    val uiState: StateFlow<HistoryUiState> = combine(
        allItems,
        filter,
        monthFilter,
        settingsRepository.settings,
        activityTotals.totals
    ) { items, filter, month, settings, totals ->
        val filtered = items.filter { item ->
            when (filter) {
                HistoryFilter.ALL -> true
                // Cardio items whose type is neither "outdoor" nor "indoor" show only under ALL.
                HistoryFilter.OUTDOOR -> item is HistoryItem.Cardio && item.type == "outdoor"
                HistoryFilter.INDOOR -> item is HistoryItem.Cardio && item.type == "indoor"
                HistoryFilter.STRENGTH -> item is HistoryItem.Workout
            }
        }
        // Built before the month filter, so the picker keeps every month for the chosen type, with
        // its count and newest month first, while one month is selected.
        val monthOptions = filtered
            .groupBy { StatsDateUtils.startOfMonth(it.date) }
            .map { (monthStart, items) ->
                MonthOption(monthStart = monthStart, count = items.size)
            }
            .sortedByDescending { it.monthStart }

        val afterMonth = if (month != null) {
            filtered.filter { StatsDateUtils.startOfMonth(it.date) == month }
        } else {
            filtered
        }
        val sorted = if (settings.historyNewestFirst) {
            afterMonth.sortedByDescending { it.date }
        } else {
            afterMonth.sortedBy { it.date }
        }
        // groupBy keeps first-seen order, so sections follow the item order; newest first with Mar
        // 5, Mar 1 and Feb 20 gives [Mar: 5, 1], [Feb: 20].
        val sections = sorted
            .groupBy { StatsDateUtils.startOfMonth(it.date) }
            .map { (monthStart, items) -> MonthGroup(monthStart, items) }

        val cardioInView = afterMonth.filterIsInstance<HistoryItem.Cardio>()
        // The month range runs from its start to one month later; both bounds are null when no
        // month is selected.
        val fromDate = month?.let { StepDates.of(it) }
        val toDate = fromDate?.plusMonths(1)
        // The unfiltered view uses the shared activity totals; filtered views sum only the listed sessions.
        val distance = if (filter == HistoryFilter.ALL) {
            totals.distanceMeters(fromDate, toDate)
        } else {
            // Strength workouts add nothing to distance or duration in filtered views, but they do
            // count in sessionCount.
            cardioInView.sumOf { it.distanceMeters }
        }
        val duration = if (filter == HistoryFilter.ALL) {
            totals.activeSeconds(fromDate, toDate)
        } else {
            cardioInView.sumOf { it.durationSec }
        }
        // Only the ALL view takes its figures from activityTotals, which is why includesWalking is
        // true just for ALL.
        val sessionCount = if (filter == HistoryFilter.ALL) {
            totals.sessionCount(fromDate, toDate)
        } else {
            afterMonth.size
        }

        // hasAnyHistory uses the unfiltered items, so an empty filter result can be told apart
        // from having no sessions at all.
        HistoryUiState(
            isLoading = false,
            filter = filter,
            monthFilter = month,
            newestFirst = settings.historyNewestFirst,
            groups = sections,
            totalSessions = sessionCount,
            totalDistanceMeters = distance,
            totalActiveSec = duration,
            includesWalking = filter == HistoryFilter.ALL,
            availableMonths = monthOptions,
            hasAnyHistory = items.isNotEmpty()
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), HistoryUiState())

    /**
     * The month selection is kept, so a month with no items of the new type yields empty groups.
     */
    fun setFilter(value: HistoryFilter) {
        filter.value = value
    }

    fun setMonthFilter(monthStart: Long?) {
        monthFilter.value = monthStart
    }

    /**
     * Flips the last emitted value, or the initial placeholder value if nothing has been emitted
     * yet. The new order reaches uiState through settings.
     */
    fun toggleSortOrder() {
        viewModelScope.launch {
            settingsRepository.setHistoryNewestFirst(!uiState.value.newestFirst)
        }
    }

    /**
     * modelClass is ignored; create always returns a HistoryViewModel cast to T.
     */
    class Factory(
        private val workoutRepository: WorkoutRepository,
        private val cardioRepository: CardioRepository,
        private val settingsRepository: SettingsRepository,
        private val activityTotals: ActivityTotalsRepository
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return HistoryViewModel(workoutRepository, cardioRepository, settingsRepository, activityTotals) as T
        }
    }
}
