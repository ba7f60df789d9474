/*
 * Holds one immutable snapshot of history screen state: filters, sort order, month groups, totals
 * and month options.
 */
package com.obdero.fitnessapp.ui.history

/**
 * The defaults describe a loading state with no data, the ALL filter, no month filter and
 * newest-first order.
 */
data class HistoryUiState(
    val isLoading: Boolean = true,
    val filter: HistoryFilter = HistoryFilter.ALL,
    val monthFilter: Long? = null,
    val newestFirst: Boolean = true,
    val groups: List<MonthGroup> = emptyList(),
    val totalSessions: Int = 0,
    val totalDistanceMeters: Double = 0.0,
    val totalActiveSec: Int = 0,
    val includesWalking: Boolean = false,
    val availableMonths: List<MonthOption> = emptyList(),
    val hasAnyHistory: Boolean = false,
)
