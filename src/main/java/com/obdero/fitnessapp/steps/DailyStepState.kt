package com.obdero.fitnessapp.steps

import java.time.LocalDate

/**
 * The persisted step-tracking state for a single date.
 *
 * It carries everything needed to keep counting from one sensor reading to the next:
 * the OS counter reading at the last check, the steps already accrued today, and when
 * that reading was taken. The whole state lives in Room
 * (see [com.obdero.fitnessapp.data.DailyStepsEntity]).
 */
data class DailyStepState(
    val date: LocalDate,
    /** Raw counter reading the day's count started from. */
    val baseline: Long,
    /** The last raw OS counter reading this day was anchored to. */
    val lastRaw: Long,
    /** Steps already accrued today before reaching `lastRaw`. */
    val carriedSteps: Long,
    /** Total steps attributed to [date]. */
    val todaySteps: Long,
    /** When this row was last updated (epoch millis). */
    val lastReadingAtMillis: Long,
    /** The device boot count this row's anchor was taken in, or null if unknown. */
    val bootCount: Int? = null,
    /** The sensor event timestamp (nanos) at the anchor. */
    val lastEventNanos: Long = 0L,
)
