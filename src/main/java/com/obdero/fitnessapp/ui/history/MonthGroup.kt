/*
 * Holds one month's history items for a grouped section.
 */
package com.obdero.fitnessapp.ui.history

data class MonthGroup(
    val monthStart: Long,
    val items: List<HistoryItem>
)
