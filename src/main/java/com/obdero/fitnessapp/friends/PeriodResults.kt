package com.obdero.fitnessapp.friends

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

/**
 * Which period results are now worth recording.
 *
 * Results wait until noon ([READY_AT]) on the day after the period: last week from Monday noon,
 * last month from noon on the 1st, yesterday from today's noon.
 */
object PeriodResults {
    val READY_AT: LocalTime = LocalTime.NOON

    /** One period worth deriving a result for. */
    data class Due(val kind: PeriodResult.Kind, val periodId: String)

    /** Last week, last month and yesterday, where ready and not already in [saved]. */
    fun due(now: LocalDateTime, saved: Set<String>): List<Due> {
        val today = now.toLocalDate()
        val week = Due(PeriodResult.Kind.WEEK, PeriodTotals.weekId(today.minusWeeks(1)))
        /**
         * Going back from the 1st gives the previous month. For example, on 1 March from noon,
         * February's id is due.
         */
        val month = Due(PeriodResult.Kind.MONTH, PeriodTotals.monthId(today.withDayOfMonth(1).minusMonths(1)))
        /**
         * This stays true from Monday noon for the rest of the week; the saved filter keeps it
         * from being returned again.
         */
        val weekReady = !now.isBefore(PeriodTotals.monday(today).atTime(READY_AT))
        val monthReady = !now.isBefore(today.withDayOfMonth(1).atTime(READY_AT))
        val day = Due(PeriodResult.Kind.DAY, today.minusDays(1).toString())
        /**
         * Before today's noon, yesterday is not returned yet.
         */
        val dayReady = !now.isBefore(today.atTime(READY_AT))

        return listOfNotNull(
            week.takeIf { weekReady },
            month.takeIf { monthReady },
            day.takeIf { dayReady },
        ).filter { it.periodId !in saved }
    }
}
