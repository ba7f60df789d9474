package com.obdero.fitnessapp.friends

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters

/**
 * Builds the period step aggregates (week, month, year, all time and the
 * previous week and month) from a step-sum callback.
 */
object PeriodTotals {
    /**
     * Uses the week-based year, not the calendar year, so a late-December day that falls in week 1
     * gets the next year's id, matching ISO "YYYY-Www".
     */
    fun weekId(date: LocalDate): String =
        "%d-W%02d".format(
            date.get(IsoFields.WEEK_BASED_YEAR),
            date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR),
        )

    /**
     * YearMonth prints a zero-padded "YYYY-MM".
     */
    fun monthId(date: LocalDate): String = YearMonth.from(date).toString()

    /** The Monday starting [date]'s ISO week. */
    fun monday(date: LocalDate): LocalDate =
        date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    /**
     * Totals anchored on [today], with [firstDay] stored as the all-time
     * start. [steps] returns the step sum from a start date up to an
     * exclusive end date; a null start means unbounded.
     */
    fun compute(
        today: LocalDate,
        firstDay: LocalDate?,
        steps: (LocalDate?, LocalDate?) -> Int,
        now: Long = 0L,
    ): PublicTotals {
        val tomorrow = today.plusDays(1) // exclusive end, so today is included
        val thisWeekStart = monday(today)
        val thisMonthStart = today.withDayOfMonth(1)
        // The previous periods end exclusively at the current period's start, so no day is counted
        // in both.
        val lastWeekStart = thisWeekStart.minusWeeks(1)
        // Always starts from the 1st, so subtracting a month never clamps the day.
        val lastMonthStart = thisMonthStart.minusMonths(1)
        return PublicTotals(
            weekId = weekId(today),
            weekSteps = steps(thisWeekStart, tomorrow),
            monthId = monthId(today),
            monthSteps = steps(thisMonthStart, tomorrow),
            year = today.year,
            yearSteps = steps(today.withDayOfYear(1), tomorrow),
            allTimeSteps = steps(null, tomorrow),
            firstDay = firstDay?.toString(),
            lastWeekId = weekId(lastWeekStart),
            lastWeekSteps = steps(lastWeekStart, thisWeekStart),
            lastMonthId = monthId(lastMonthStart),
            lastMonthSteps = steps(lastMonthStart, thisMonthStart),
            updatedAt = now,
        )
    }
}
