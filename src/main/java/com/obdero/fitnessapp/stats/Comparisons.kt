package com.obdero.fitnessapp.stats

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlin.math.roundToInt

/**
 * A day is compared with the average of the ACTIVE days among the previous
 * [AVERAGE_WINDOW_DAYS] (zero days — before first use, or rest days — are
 * excluded). It does not appear until the active time starts for that day, and
 * waits until at least [MIN_AVERAGE_DAYS] active days of history exist.
 */
object Comparisons {

    const val AVERAGE_WINDOW_DAYS = 7L
    const val MIN_AVERAGE_DAYS = 3
    const val STARTED_SECONDS = 60 // at least 1 minute of active time: the day has started

    sealed interface ActiveVsAverage {
        data class Minutes(val delta: Int) : ActiveVsAverage
        data object NotStarted : ActiveVsAverage
        data object NotEnoughHistory : ActiveVsAverage
    }

    fun activeVsAverage(totals: ActivityTotals, today: LocalDate): ActiveVsAverage {
        val todaySec = totals.activeSecondsOn(today)
        // Checked before history, so an inactive day shows NotStarted even when history is also
        // short.
        if (todaySec < STARTED_SECONDS) return ActiveVsAverage.NotStarted
        // The window starts yesterday, so today never weighs on its own average, and zero days are
        // dropped.
        val previous = (1..AVERAGE_WINDOW_DAYS)
            .map { totals.activeSecondsOn(today.minusDays(it)) }
            .filter { it > 0 }
        if (previous.size < MIN_AVERAGE_DAYS) return ActiveVsAverage.NotEnoughHistory
        // Rounded minute difference, negative below average: 3600 s today against a 3000 s average
        // gives 10.
        return ActiveVsAverage.Minutes(((todaySec - previous.average()) / 60.0).roundToInt())
    }

    enum class Period { WEEK, MONTH, YEAR }

    /** A half-open [from, until) day span. */
    data class Span(val from: LocalDate, val until: LocalDate)

    /**
     * The current period and its fair previous-period counterpart: the previous
     * period covers the SAME number of days — starting from the period's start — so
     * comparisons are always "same days" (e.g. year-to-date vs the same days last year).
     */
    data class PeriodSpans(val current: Span, val previous: Span, val label: String)

    fun spans(period: Period, today: LocalDate): PeriodSpans {
        val start = when (period) {
            Period.WEEK -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            Period.MONTH -> today.withDayOfMonth(1)
            Period.YEAR -> today.withDayOfYear(1)
        }
        val previousStart = when (period) {
            Period.WEEK -> start.minusWeeks(1)
            Period.MONTH -> start.minusMonths(1)
            Period.YEAR -> start.minusYears(1)
        }
        /**
         * Counts today inclusively, so a Monday gives 1 for WEEK.
         */
        val elapsedDays = today.toEpochDay() - start.toEpochDay() + 1
        /**
         * Capped at the current start so the previous span never overlaps it: on 31 March, 1
         * February plus 31 days is 4 March, cut back to 1 March.
         */
        val previousUntil = minOf(previousStart.plusDays(elapsedDays), start)
        val label = when (period) {
            Period.WEEK -> "vs same days last week"
            Period.MONTH -> "vs same days last month"
            Period.YEAR -> "vs same period last year"
        }
        return PeriodSpans(
            current = Span(start, today.plusDays(1)),
            previous = Span(previousStart, previousUntil),
            label = label,
        )
    }

    /** Percentage variation; null if there is no previous value (cannot be compared). */
    fun percentChange(current: Double, previous: Double): Int? =
        if (previous > 0) ((current - previous) / previous * 100).roundToInt() else null
}
