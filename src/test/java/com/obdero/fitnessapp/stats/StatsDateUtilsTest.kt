/*
 * Checks StatsDateUtils' period starts in the system time zone: a day starts at midnight, a week
 * on Monday and a month on the 1st. Adding days or months moves between these starts across month
 * and year ends.
 */
package com.obdero.fitnessapp.stats

import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId

class StatsDateUtilsTest {
    /**
     * Half past the hour, so every start has to round down.
     */
    private fun at(date: LocalDate, hour: Int = 0) =
        date.atTime(hour, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test fun periodsStartOnMidnightMondayAndTheFirst() {
        val sunday = LocalDate.of(2024, 3, 31)
        // Half past midnight less 30 minutes is that day's midnight.
        assertEquals(at(sunday, 0) - 30 * 60_000, StatsDateUtils.startOfDay(at(sunday, 15)))
        assertEquals(StatsDateUtils.startOfDay(at(LocalDate.of(2024, 3, 25))), StatsDateUtils.startOfWeek(at(sunday, 15)))
        val march = StatsDateUtils.startOfMonth(at(sunday, 15))
        assertEquals(StatsDateUtils.startOfDay(at(LocalDate.of(2024, 3, 1))), march)
        assertEquals(StatsDateUtils.startOfDay(at(LocalDate.of(2024, 1, 1))), StatsDateUtils.addMonths(march, -2))
        // One day after the last day of the month lands on the next month's first.
        assertEquals(StatsDateUtils.startOfDay(at(LocalDate.of(2024, 4, 1))), StatsDateUtils.addDays(StatsDateUtils.startOfDay(at(sunday)), 1))
    }
}
