/*
 * Keeps an experience-point ledger in xp_events and one progression row in progress_state keyed by
 * id 0. Totals are sums over the ledger, and each (type, sourceId) pair is stored at most once.
 */
package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

@Dao
interface XpDao {

    /**
     * Reads only the row with id 0, so it returns null until upsertProgress has stored that row.
     */
    @Query("SELECT * FROM progress_state WHERE id = 0")
    suspend fun progress(): ProgressState?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProgress(state: ProgressState)

    /**
     * COALESCE makes an empty ledger emit 0 instead of null.
     */
    @Query("SELECT COALESCE(SUM(amount), 0) FROM xp_events")
    fun observeTotal(): Flow<Int>

    @Query("SELECT COALESCE(SUM(amount), 0) FROM xp_events")
    suspend fun total(): Int

    @Query("SELECT * FROM xp_events WHERE type = :type AND sourceId = :sourceId LIMIT 1")
    suspend fun event(type: String, sourceId: String): XpEvent?

    @Query("SELECT COALESCE(SUM(amount), 0) FROM xp_events WHERE sourceId = :syncId")
    suspend fun sessionTotal(syncId: String): Int

    @Query("SELECT * FROM xp_events WHERE type = 'session' AND sourceId = :syncId LIMIT 1")
    fun observeSessionAward(syncId: String): Flow<XpEvent?>

    /**
     * Ordering by createdAt lists a day's events oldest first.
     */
    @Query("SELECT * FROM xp_events WHERE localDate = :date ORDER BY createdAt")
    fun observeOn(date: LocalDate): Flow<List<XpEvent>>

    @Query("SELECT COALESCE(SUM(amount), 0) FROM xp_events WHERE type = :type AND localDate = :date")
    suspend fun sumOn(type: String, date: LocalDate): Int

    @Query("SELECT * FROM xp_events WHERE type = :type")
    suspend fun ofType(type: String): List<XpEvent>

    /**
     * With the unique index on (type, sourceId), a second insert for the same pair throws instead
     * of replacing the earlier event.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(event: XpEvent): Long

    @Query("SELECT EXISTS(SELECT 1 FROM xp_events WHERE type = :type AND sourceId = :sourceId)")
    suspend fun exists(type: String, sourceId: String): Boolean

    /** Reactive progression state; null until the row exists. */
    @Query("SELECT * FROM progress_state WHERE id = 0")
    fun observeProgress(): Flow<ProgressState?>
}
