/*
 * Room access to the single daily streak row at id 0, which can be observed as a Flow, read once,
 * or replaced whole on upsert.
 */
package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DailyStreakDao {
    /**
     * Emits null until a row with id 0 exists.
     */
    @Query("SELECT * FROM daily_streak WHERE id = 0")
    fun observe(): Flow<DailyStreak?>

    @Query("SELECT * FROM daily_streak WHERE id = 0")
    suspend fun get(): DailyStreak?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(streak: DailyStreak)
}
