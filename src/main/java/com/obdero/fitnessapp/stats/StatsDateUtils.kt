package com.obdero.fitnessapp.stats

import java.util.Calendar

/** Calendar-based date math for day/week/month bucketing, in local time. */
object StatsDateUtils {

    /** Midnight local time of the day containing [timestampMillis]. */
    fun startOfDay(timestampMillis: Long = System.currentTimeMillis()): Long =
        Calendar.getInstance().apply {
            // Calendar.getInstance uses the default time zone, so all buckets follow the device's
            // local time.
            timeInMillis = timestampMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /** A `startOfDay`-aligned timestamp shifted by whole days. DST-safe, unlike `+ days*86_400_000`. */
    fun addDays(startOfDayMillis: Long, days: Int): Long =
        Calendar.getInstance().apply {
            timeInMillis = startOfDayMillis
            // Calendar.add carries across month and year ends, so Dec 31 + 1 gives Jan 1.
            add(Calendar.DAY_OF_YEAR, days)
        }.timeInMillis

    /**
     * Start of the week (Monday) containing [timestampMillis], at midnight local time.
     * The `+ 7) % 7` modulo makes this total across the wrap (Monday -> offset 0) without a special case.
     */
    fun startOfWeek(timestampMillis: Long = System.currentTimeMillis()): Long = Calendar.getInstance().run {
        // Aligning to midnight first means the shifted result is also a midnight.
        timeInMillis = startOfDay(timestampMillis)
        // This ignores the locale's first day of the week. For Sunday, DAY_OF_WEEK is 1 and MONDAY
        // is 2, so (1 - 2 + 7) % 7 = 6 and the date moves back six days.
        val daysFromMonday = (get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7
        add(Calendar.DAY_OF_YEAR, -daysFromMonday)
        timeInMillis
    }

    /** A `startOfWeek`-aligned timestamp shifted by whole weeks. Same DST-safe rationale as [addDays]. */
    fun addWeeks(startOfWeekMillis: Long, weeks: Int): Long =
        addDays(startOfWeekMillis, weeks * 7)

    /** Start of the month (the 1st) containing [timestampMillis], at midnight local time. */
    fun startOfMonth(timestampMillis: Long = System.currentTimeMillis()): Long =
        Calendar.getInstance().run {
            timeInMillis = timestampMillis
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            timeInMillis
        }

    /** A `startOfMonth`-aligned timestamp shifted by whole months. Same DST-safe rationale as [addDays]. */
    fun addMonths(startOfMonthMillis: Long, months: Int): Long = Calendar.getInstance().apply {
        timeInMillis = startOfMonthMillis
        // On the 1st, adding months never clamps the day. Jan 1 + 1 gives Feb 1. That is why the
        // input must already be month-aligned.
        add(Calendar.MONTH, months)
    }.timeInMillis
}
