/*
 * Reads and writes the friend_results table: inserts drop conflicting rows, the two flows show
 * only rows where isYours is 0, and markSeen empties the unseen flow by setting seen for whole
 * periods.
 */
package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FriendResultDao {
    /**
     * On conflict the existing row stays and Room returns -1 rather than a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(result: FriendResultEntity): Long

    @Query("SELECT * FROM friend_results WHERE seen = 0 AND isYours = 0")
    fun observeUnseen(): Flow<List<FriendResultEntity>>

    @Query("SELECT * FROM friend_results WHERE isYours = 0 ORDER BY receivedAt DESC")
    fun observeResults(): Flow<List<FriendResultEntity>>

    @Query("UPDATE friend_results SET seen = 1 WHERE periodId IN (:periodIds)")
    suspend fun markSeen(periodIds: List<String>)

    /** periodId + author of every row we already hold. */
    @Query("SELECT uid || ':' || periodId FROM friend_results")
    suspend fun savedIds(): List<String>

    @Query("SELECT * FROM friend_results")
    suspend fun all(): List<FriendResultEntity>
}
