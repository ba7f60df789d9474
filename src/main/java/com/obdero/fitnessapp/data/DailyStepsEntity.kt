package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate

/** One row per calendar day. */
@Entity(tableName = "daily_steps")
data class DailyStepsEntity(
    /** The calendar date this row tracks. */
    @PrimaryKey val date: LocalDate,
    /** Steps for [date]. */
    val steps: Long,
    /** Step counter baseline for [date]. */
    val baseline: Long,
    /** Most recent raw step counter value observed. */
    val lastRaw: Long,
    /** Steps carried forward within [date]. */
    val carriedSteps: Long,
    /** Time of the last update. */
    val lastReadingAt: Long,
    /** Boot count this row was recorded under. */
    val bootCount: Int? = null,
    /** Time of the last counter advance on this phone. */
    val lastEventNanos: Long = 0L
)
