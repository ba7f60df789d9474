/*
 * Room data access for two tables: per-date streak statuses in streak_days and goal snapshots in
 * goal_snapshots. Goal lookups either match a date exactly or take the newest snapshot on or
 * before it, so a day without its own snapshot uses the goals last set before it.
 */
package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

@Dao
interface StreakDayDao {

    @Query("SELECT * FROM streak_days WHERE date = :date")
    suspend fun streakDay(date: LocalDate): StreakDayEntity?

    @Query("SELECT * FROM goal_snapshots WHERE date = :date")
    fun observeSnapshot(date: LocalDate): Flow<GoalSnapshotEntity?>

    /** Newest snapshot dated on or before [date] — the goals in force that day. */
    @Query("SELECT * FROM goal_snapshots WHERE date <= :date ORDER BY date DESC LIMIT 1")
    suspend fun latestSnapshotUpTo(date: LocalDate): GoalSnapshotEntity?

    @Query("SELECT * FROM goal_snapshots WHERE date <= :date ORDER BY date DESC LIMIT 1")
    fun observeSnapshotUpTo(date: LocalDate): Flow<GoalSnapshotEntity?>

    @Query("SELECT * FROM streak_days")
    suspend fun streakDays(): List<StreakDayEntity>

    /**
     * Includes the given date itself, and rows come back oldest first.
     */
    @Query("SELECT * FROM streak_days WHERE date >= :date ORDER BY date")
    fun observeStreakDaysFrom(date: LocalDate): Flow<List<StreakDayEntity>>

    /** Earliest day before [date] we hold a goal snapshot for, if any. */
    @Query("SELECT date FROM goal_snapshots WHERE date < :date ORDER BY date LIMIT 1")
    suspend fun anySnapshotBefore(date: LocalDate): LocalDate?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertSnapshot(snapshot: GoalSnapshotEntity): Long

    /**
     * Unlike insertSnapshot, which aborts on a key clash, this overwrites the clashing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSnapshot(snapshot: GoalSnapshotEntity)

    /**
     * A row for the same date replaces the stored status, since the date is the key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertStreakDay(day: StreakDayEntity)

    @Query("SELECT * FROM goal_snapshots WHERE date = :date")
    suspend fun snapshot(date: LocalDate): GoalSnapshotEntity?

    @Query("SELECT * FROM goal_snapshots")
    suspend fun snapshots(): List<GoalSnapshotEntity>
}
