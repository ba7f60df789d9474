/*
 * Reads step totals merged across phones. Each phone's rows for a day are summed, then the largest
 * phone sum is taken. For example, this phone with 4,000 and another phone with 3,000 plus 2,500
 * gives 5,500.
 */
package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

/**
 * Per-phone day totals: this phone's own rows (daily_steps) and other phones' (remote_day_steps),
 * summed per phone; a day's steps are the largest phone total.
 */
private const val PER_PHONE =
    "(SELECT date, SUM(steps) AS steps FROM (SELECT date, steps, '$THIS_PHONE' AS phone FROM daily_steps " +
        "UNION ALL SELECT date, steps, COALESCE(phoneId, 'device:' || deviceId) AS phone FROM remote_day_steps) " +
        "GROUP BY date, phone)"

/**
 * A day with no rows in either table yields null from the single-day queries and is missing from
 * observeRange's list.
 */
@Dao
interface DailyStepsDao {
    /**
     * Upsert inserts the row, or updates the stored one with the same primary key.
     */
    @Upsert
    suspend fun upsert(day: DailyStepsEntity)

    /** This phone's newest day row, null while there is none. */
    @Query("SELECT * FROM daily_steps ORDER BY date DESC LIMIT 1")
    suspend fun latest(): DailyStepsEntity?

    @Query("SELECT MAX(steps) FROM $PER_PHONE WHERE date = :date")
    fun observeSteps(date: LocalDate): Flow<Long?>

    @Query("SELECT MAX(steps) FROM $PER_PHONE WHERE date = :date")
    suspend fun stepsOn(date: LocalDate): Long?

    /** Day totals for [from]..[to], both inclusive, oldest first. */
    @Query("SELECT date, MAX(steps) AS steps FROM $PER_PHONE WHERE date BETWEEN :from AND :to GROUP BY date ORDER BY date")
    fun observeRange(from: LocalDate, to: LocalDate): Flow<List<DayStepsTotal>>
}
