/*
 * Builds the achievements screen state by combining stored achievements, workout and cardio
 * sessions, the daily goal streak and the chosen filter into one StateFlow. Every emission
 * recomputes progress, sorts every badge, then applies the filter, so changing the filter alone
 * re-runs the whole pipeline.
 */
package com.obdero.fitnessapp.ui.achievements

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.achievement.AchievementProgressCalculator
import com.obdero.fitnessapp.data.AchievementRepository
import com.obdero.fitnessapp.data.CardioRepository
import com.obdero.fitnessapp.data.GoalRepository
import com.obdero.fitnessapp.data.WorkoutRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class AchievementsViewModel(
    achievementRepository: AchievementRepository,
    workoutRepository: WorkoutRepository,
    cardioRepository: CardioRepository,
    goalRepository: GoalRepository
) : ViewModel() {

    /**
     * Only setFilter writes this; it is the fifth input to combine, so every change emits a new
     * state.
     */
    private val filter = MutableStateFlow(BadgeFilter.ALL)

    /**
     * combine emits only after all five flows have emitted once; until then collectors see the
     * default state with loading true. WhileSubscribed(5_000) keeps upstream alive five seconds
     * after the last collector leaves, so a brief gap does not restart it.
     */
    val uiState: StateFlow<AchievementsUiState> = combine(
        achievementRepository.observeAll(),
        workoutRepository.observeSessions(),
        cardioRepository.observeCardioSessions(),
        goalRepository.observeStreak(),
        filter
    ) { achievements, workouts, cardio, streak, currentFilter ->
        val progress = AchievementProgressCalculator.compute(
            workouts = workouts,
            cardio = cardio,
            longestDailyGoalStreak = streak?.longestStreak ?: 0,
            currentDailyGoalStreak = streak?.currentStreak ?: 0
        )
        // Progress is looked up by each achievement's id and may be absent, which the sort below
        // treats as zero.
        val all = achievements.map { BadgeUi(it, progress[it.id]) }
        // Unlocked first (most recent first), then locked (closest to unlocking first).
        val sorted = all.sortedWith(
            compareByDescending<BadgeUi> { it.unlocked }
                .thenByDescending { it.achievement.dateUnlocked ?: 0L }
                .thenByDescending { it.progress?.fraction ?: 0f }
        )
        // totalCount and unlockedCount use the unfiltered list, so the header figures do not
        // change with the filter.
        val displayed = when (currentFilter) {
            BadgeFilter.ALL -> sorted
            BadgeFilter.UNLOCKED -> sorted.filter { it.unlocked }
            BadgeFilter.LOCKED -> sorted.filter { !it.unlocked }
        }
        // totalXp sums xp over unlocked badges only.
        AchievementsUiState(
            badges = displayed,
            all = sorted,
            unlockedCount = all.count { it.unlocked },
            totalCount = all.size,
            totalXp = all.filter { it.unlocked }.sumOf { it.xp },
            filter = currentFilter,
            loading = false
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), AchievementsUiState())

    /**
     * Writing a value equal to the current one does not re-emit, since MutableStateFlow skips
     * equal values.
     */
    fun setFilter(value: BadgeFilter) {
        filter.value = value
    }

    class Factory(
        private val achievementRepository: AchievementRepository,
        private val workoutRepository: WorkoutRepository,
        private val cardioRepository: CardioRepository,
        private val goalRepository: GoalRepository
    ) : ViewModelProvider.Factory {
        /**
         * The cast ignores modelClass and always builds an AchievementsViewModel, whatever class
         * is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AchievementsViewModel(
                achievementRepository,
                workoutRepository,
                cardioRepository,
                goalRepository
            ) as T
    }
}
