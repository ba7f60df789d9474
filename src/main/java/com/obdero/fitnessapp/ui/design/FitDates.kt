/*
 * Formats epoch-millisecond timestamps for display. Each call turns the value into a zoned
 * date-time in the system default zone and applies one shared formatter. relativeDay compares
 * calendar days to choose a word or the short date.
 */
package com.obdero.fitnessapp.ui.design

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** Epoch-millisecond times as the screens show them, in the device's time zone. */
object FitDates {
    /**
     * Built once with the default locale in effect when the object is first used, so month and
     * weekday names follow that language.
     */
    private val LONG = DateTimeFormatter.ofPattern("MMM d, yyyy")
    private val SHORT = DateTimeFormatter.ofPattern("MMM d")
    private val MONTH_YEAR = DateTimeFormatter.ofPattern("MMMM yyyy")
    private val MONTH = DateTimeFormatter.ofPattern("MMMM")
    private val WEEKDAY = DateTimeFormatter.ofPattern("EEE")
    private val DAY_LONG = DateTimeFormatter.ofPattern("EEEE, MMMM d")
    private val DAY_SHORT = DateTimeFormatter.ofPattern("EEE, MMM d")
    /**
     * Follows the locale's own short time style, such as 12-hour or 24-hour, rather than a fixed
     * pattern.
     */
    private val TIME = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

    /**
     * The zone is read on every call, so a change to the device's zone applies at once.
     */
    private fun at(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())

    /** "Mar 5, 2025". */
    fun long(ms: Long): String = LONG.format(at(ms))

    /** "Mar 5". */
    fun short(ms: Long): String = SHORT.format(at(ms))

    /** "March 2025". */
    fun monthYear(ms: Long): String = MONTH_YEAR.format(at(ms))

    /** "March". */
    fun month(ms: Long): String = MONTH.format(at(ms))

    /** "Wed". */
    fun weekday(ms: Long): String = WEEKDAY.format(at(ms))

    /** "Wednesday, March 5". */
    fun dayLong(ms: Long): String = DAY_LONG.format(at(ms))

    /** "Wed, Mar 5". */
    fun dayShort(ms: Long): String = DAY_SHORT.format(at(ms))

    /** "Today", "Yesterday", else the [short] date. */
    fun relativeDay(ms: Long): String {
        // Compares calendar dates, not 24-hour spans: 23:59 yesterday and 00:01 today get
        // different words. Future days fall through to the short date.
        val day = at(ms).toLocalDate()
        val today = LocalDate.now(ZoneId.systemDefault())
        return when (day) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> short(ms)
        }
    }

    /** The clock time in the device's short style, e.g. "6:42 PM". */
    fun time(ms: Long): String = TIME.format(at(ms))
}
