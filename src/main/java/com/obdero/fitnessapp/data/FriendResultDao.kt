package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FriendResultDao {
    /**
     * A row that conflicts with an existing key is skipped, and Room then returns -1 instead of a
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(result: FriendResultEntity): Long

    @Query("SELECT * FROM friend_results WHERE participants >= 2 AND kind != 'DAY' AND bannerSeen = 0 ORDER BY createdAt DESC")
    fun observeUnseen(): Flow<List<FriendResultEntity>>

    @Query("SELECT * FROM friend_results WHERE participants >= 2 AND kind != 'DAY' ORDER BY createdAt DESC")
    fun observeResults(): Flow<List<FriendResultEntity>>

    @Query("UPDATE friend_results SET bannerSeen = 1 WHERE periodId IN (:periodIds)")
    suspend fun markSeen(periodIds: List<String>)

    /** The periodId of every row we already hold. */
    @Query("SELECT periodId FROM friend_results")
    suspend fun savedIds(): List<String>

    @Query("SELECT * FROM friend_results")
    suspend fun all(): List<FriendResultEntity>
}
