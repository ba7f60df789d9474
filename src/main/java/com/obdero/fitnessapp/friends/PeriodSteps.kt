package com.obdero.fitnessapp.friends

import java.time.LocalDate

/** What a friend's published totals say about one period. */
object PeriodSteps {
    /** This week, month, year or all time, straight from their PublicTotals; today is not served here. */
    fun current(t: PublicTotals?, period: Period, today: LocalDate): PeriodValue {
        if (t == null) return PeriodValue.NoData
        return when (period) {
            // Throws IllegalStateException, so callers must never pass TODAY.
            Period.TODAY -> error("Today comes from the day document")
            Period.WEEK ->
                if (t.weekId == PeriodTotals.weekId(today)) PeriodValue.Steps(t.weekSteps) else PeriodValue.NotSynced
            Period.MONTH ->
                if (t.monthId == PeriodTotals.monthId(today)) PeriodValue.Steps(t.monthSteps) else PeriodValue.NotSynced
            Period.YEAR -> if (t.year == today.year) PeriodValue.Steps(t.yearSteps) else PeriodValue.NotSynced
            // All-time has no period id to compare, so it is always Steps.
            Period.ALL_TIME -> PeriodValue.Steps(t.allTimeSteps)
        }
    }

    /**
     * Last week, from the last-week fields when they hold it, otherwise from the current-week
     * fields when those still hold it; anything else is no data.
     */
    fun lastWeek(t: PublicTotals?, today: LocalDate): PeriodValue {
        if (t == null) return PeriodValue.NoData
        val lastWeekId = PeriodTotals.weekId(today.minusWeeks(1))
        // The last-week fields are checked first and win when both ids match.
        return when (lastWeekId) {
            t.lastWeekId -> PeriodValue.Steps(t.lastWeekSteps)
            // Current-week fields still labelled last week have not moved on yet, so they hold
            // last week's count.
            t.weekId -> PeriodValue.Steps(t.weekSteps)
            else -> PeriodValue.NoData
        }
    }

    /** Last month; the same two-id rule as [lastWeek]. */
    fun lastMonth(t: PublicTotals?, today: LocalDate): PeriodValue {
        if (t == null) return PeriodValue.NoData
        val lastMonthId = PeriodTotals.monthId(today.withDayOfMonth(1).minusMonths(1))
        return when (lastMonthId) {
            t.lastMonthId -> PeriodValue.Steps(t.lastMonthSteps)
            t.monthId -> PeriodValue.Steps(t.monthSteps)
            else -> PeriodValue.NoData
        }
    }
}
