/*
 * Room DAO for the session_templates table: observeAll re-emits the full list whenever the table
 * changes, ordered by lastUsedAt, then createdAt, both descending.
 */
package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * CRUD + most-recently-used ordering for [SessionTemplate], with createdAt as the secondary key.
 */
@Dao
interface SessionTemplateDao {
    @Query("SELECT * FROM session_templates ORDER BY lastUsedAt DESC, createdAt DESC")
    fun observeAll(): Flow<List<SessionTemplate>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM session_templates WHERE id = :id")
    suspend fun get(id: Long): SessionTemplate?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(template: SessionTemplate): Long

    @Query("DELETE FROM session_templates WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Only lastUsedAt changes and updatedAt stays as it was, so the template moves up in
     * observeAll without counting as an edit.
     */
    @Query("UPDATE session_templates SET lastUsedAt = :timestamp WHERE id = :id")
    suspend fun markUsed(id: Long, timestamp: Long)
}
