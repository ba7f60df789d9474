/*
 * Stores and totals water_intake rows through Room. Every sum wraps SUM in COALESCE, so no
 * matching rows gives 0 rather than null, and the Flow queries re-emit whenever the table changes.
 */
package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WaterIntakeDao {
    /**
     * Returns the generated row id, which deleteById accepts.
     */
    @Insert
    suspend fun insert(intake: WaterIntake): Long

    /**
     * Matches date exactly, so callers must pass the same day value that was used when inserting.
     */
    @Query("SELECT COALESCE(SUM(amountMl), 0) FROM water_intake WHERE date = :date")
    fun observeSumForDate(date: Long): Flow<Int>

    /** Sum of intake over the start-millis window [from, until). */
    @Query("SELECT COALESCE(SUM(amountMl), 0) FROM water_intake WHERE date >= :from AND date < :until")
    fun observeSumBetween(from: Long, until: Long): Flow<Int>

    @Query("SELECT COALESCE(SUM(amountMl), 0) FROM water_intake WHERE date = :date")
    suspend fun sumForDate(date: Long): Int

    /**
     * Filters on loggedAt, not date, so it counts intakes logged since the given time whatever day
     * they are attributed to.
     */
    @Query("SELECT COALESCE(SUM(amountMl), 0) FROM water_intake WHERE loggedAt >= :since")
    suspend fun sumLoggedSince(since: Long): Int

    /**
     * Returns the number of rows removed, 0 when no row has that id.
     */
    @Query("DELETE FROM water_intake WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    /** Remove the most recently logged intake for [date]. No-op if none. */
    @Query("DELETE FROM water_intake WHERE id = (SELECT id FROM water_intake WHERE date = :date ORDER BY loggedAt DESC LIMIT 1)")
    suspend fun deleteLatestForDate(date: Long)
}
