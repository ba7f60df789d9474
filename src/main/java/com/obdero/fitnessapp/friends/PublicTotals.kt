package com.obdero.fitnessapp.friends

/**
 * Pre-aggregated step totals. The week id is the ISO week ("YYYY-Www") and
 * the month id is "YYYY-MM".
 */
data class PublicTotals(
    val weekId: String,
    val weekSteps: Int,
    val monthId: String,
    val monthSteps: Int,
    val year: Int,
    val yearSteps: Int,
    val allTimeSteps: Int,
    /**
     * ISO date of the first tracked day; null when unknown.
     */
    val firstDay: String?,
    /** The previous ISO week's id. */
    val lastWeekId: String,
    val lastWeekSteps: Int,
    /** The previous month's id. */
    val lastMonthId: String,
    val lastMonthSteps: Int,
    /** Time of the last update. */
    val updatedAt: Long = 0L,
)
