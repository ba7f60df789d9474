package com.obdero.fitnessapp.steps

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Date and day-boundary helpers for the step pipeline, resolved against the
 * phone's current time zone.
 */
object StepDates {
    fun of(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()

    /**
     * Milliseconds from [now] until the next calendar-day boundary in the phone's
     * current time zone. DST transitions shorten or stretch this, since the
     * boundary is resolved against the live zone each time.
     */
    fun millisUntilNextMidnight(now: Long = System.currentTimeMillis()): Long {
        val zone = ZoneId.systemDefault()
        // atStartOfDay picks the earliest valid time, so this still works where midnight is
        // skipped. At 22:30 it returns 5,400,000 ms.
        val nextMidnight = of(now).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return nextMidnight - now
    }
}
