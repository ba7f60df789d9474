package com.obdero.fitnessapp.goal

import java.util.Calendar

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow

object GoalDateUtils {

    /** Timestamp of 00:00:00.000 in the default timezone for [timestampMillis] (default: now). */
    fun startOfDay(timestampMillis: Long = System.currentTimeMillis()): Long =
        Calendar.getInstance().apply {
            timeInMillis = timestampMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    /** Today's start-of-day, checked once a minute; emits again when the day changes. */
    fun observeToday(): Flow<Long> = flow {
        while (true) {
            emit(startOfDay())
            // Polling means a day change is emitted up to a minute late; distinctUntilChanged
            // drops repeats, so collectors see each day once.
            delay(60_000L)
        }
    }.distinctUntilChanged()

    /** [startOfDayMillis] shifted by [days] days in the default timezone. */
    fun addDays(startOfDayMillis: Long, days: Int): Long =
        Calendar.getInstance().apply {
            timeInMillis = startOfDayMillis
            // Calendar arithmetic rolls over months and years and keeps midnight across
            // daylight-saving shifts, where adding 24 hours would not.
            add(Calendar.DAY_OF_YEAR, days)
        }.timeInMillis
}
