/*
 * Holds one immutable snapshot of the achievements screen, with counts and a derived completion
 * percentage.
 */
package com.obdero.fitnessapp.ui.achievements

data class AchievementsUiState(
    val badges: List<BadgeUi> = emptyList(),   // filtered, sorted for display
    val all: List<BadgeUi> = emptyList(),      // unfiltered, sorted
    val unlockedCount: Int = 0,
    val totalCount: Int = 0,
    val totalXp: Int = 0,
    val filter: BadgeFilter = BadgeFilter.ALL,
    val loading: Boolean = true
) {
    /**
     * Integer division floors the result, so 2 of 3 unlocked gives 66; no badges gives 0 rather
     * than dividing by zero.
     */
    val percent: Int
        get() = if (totalCount == 0) 0 else unlockedCount * 100 / totalCount
}
