package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Row-count returns from unlock and markSeen are the only signal that a write took effect. Callers
 * rely on 1 versus 0 to fire a celebration exactly once.
 */
@Dao
interface AchievementDao {

    /**
     * IGNORE keeps an existing row with the same id untouched. Re-inserting the full list
     * therefore adds only new ids and never resets unlock or seen stamps or edited text.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(achievements: List<Achievement>)

    /** Every achievement, sorted by id. */
    @Query("SELECT * FROM achievements ORDER BY id ASC")
    fun observeAll(): Flow<List<Achievement>>

    /** Suspend one-shot (no Flow) of every achievement, sorted by id. */
    @Query("SELECT * FROM achievements ORDER BY id ASC")
    suspend fun getAll(): List<Achievement>

    /** Ids of every achievement already unlocked. */
    @Query("SELECT id FROM achievements WHERE dateUnlocked IS NOT NULL")
    suspend fun getUnlockedIds(): List<Long>

    /**
     * Unlocked but not yet revealed (`seenAt IS NULL`). Oldest first, so several at once queue in the
     * order they were earned.
     */
    @Query("SELECT * FROM achievements WHERE dateUnlocked IS NOT NULL AND seenAt IS NULL ORDER BY dateUnlocked ASC")
    suspend fun getOwed(): List<Achievement>

    /** Stamps [id] as revealed at [at] — only if it is unlocked and not yet seen. Returns the affected-row
     *  count (0 or 1). */
    @Query("UPDATE achievements SET seenAt = :at WHERE id = :id AND dateUnlocked IS NOT NULL AND seenAt IS NULL")
    suspend fun markSeen(id: Long, at: Long): Int

    /** Idempotent unlock: the `dateUnlocked IS NULL` guard means a later call won't overwrite the original
     *  unlock time — and the affected-row count (0 vs 1) tells whether this unlock is genuinely new. */
    @Query("UPDATE achievements SET dateUnlocked = :dateUnlocked WHERE id = :id AND dateUnlocked IS NULL")
    suspend fun unlock(id: Long, dateUnlocked: Long): Int

    /** Edit the user-facing copy (title + description). Affects only text; the id, category and unlock state
     *  are untouched. */
    @Query("UPDATE achievements SET title = :title, description = :description WHERE id = :id")
    suspend fun updateText(id: Long, title: String, description: String)

}
