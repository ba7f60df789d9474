/*
 * Declares the Room access for goals and their per-day completions. Inserts use IGNORE, so repeats
 * are skipped rather than thrown. Flows re-emit on table changes. Custom-only updates and deletes
 * guard with isCustom = 1, so fixed goals are left alone.
 */
package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * The daily goals and their completions. A completion's date is the local start of its day in
 * epoch millis.
 */
@Dao
interface DailyGoalDao {
    /**
     * Rows that hit a constraint are skipped one by one, while the rest of the list is still
     * written.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(goals: List<DailyGoal>)

    /** The new row id, or -1 when the goal was skipped. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertGoal(goal: DailyGoal): Long

    /** The new row id, or -1 when the goal already has a completion that day. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertCompletion(completion: DailyGoalCompletion): Long

    /** Fixed goals first, then custom ones, each by id. */
    @Query("SELECT * FROM daily_goals ORDER BY isCustom ASC, id ASC")
    fun observeAllGoals(): Flow<List<DailyGoal>>

    /**
     * Null when the id is not stored.
     */
    @Query("SELECT * FROM daily_goals WHERE id = :id")
    suspend fun getGoal(id: Long): DailyGoal?

    @Query("SELECT * FROM daily_goals WHERE isCustom = 0")
    suspend fun getFixedGoals(): List<DailyGoal>

    /** Custom goals that measure something, leaving out plain checklist goals. */
    @Query("SELECT * FROM daily_goals WHERE isCustom = 1 AND type != 'custom'")
    suspend fun getMeasurableCustomGoals(): List<DailyGoal>

    /**
     * Filters on completedAt, the moment a goal was met, not on the day column; the inner join
     * drops completions whose goal row no longer exists.
     */
    @Query(
        """
        SELECT dgc.goalId AS goalId, dgc.completedAt AS completedAt, dg.title AS title, dg.isCustom AS isCustom
        FROM daily_goal_completions dgc
        INNER JOIN daily_goals dg ON dg.id = dgc.goalId
        WHERE dgc.completedAt >= :since
        ORDER BY dgc.completedAt DESC
        """
    )
    fun observeCompletionEventsSince(since: Long): Flow<List<GoalCompletionEvent>>

    /**
     * date must be the exact local-day start used when the completion was stored; any other millis
     * value matches no row.
     */
    @Query("SELECT * FROM daily_goal_completions WHERE date = :date")
    fun observeCompletionsForDate(date: Long): Flow<List<DailyGoalCompletion>>

    @Query(
        """
        SELECT dg.type FROM daily_goal_completions dgc
        INNER JOIN daily_goals dg ON dg.id = dgc.goalId
        WHERE dgc.date = :date AND dg.isCustom = 0
        """
    )
    /**
     * Two fixed goals of the same type completed that day would give that type twice.
     */
    suspend fun getFixedCompletedTypesForDate(date: Long): List<String>

    /** Fixed goals other than steps completed on [date]. */
    @Query(
        """
        SELECT dg.* FROM daily_goal_completions dgc
        INNER JOIN daily_goals dg ON dg.id = dgc.goalId
        WHERE dgc.date = :date AND dg.isCustom = 0 AND dg.type != 'steps'
        """
    )
    suspend fun completedOtherFixedGoals(date: Long): List<DailyGoal>

    /** Every day with a completion, oldest first. */
    @Query("SELECT DISTINCT date FROM daily_goal_completions ORDER BY date")
    suspend fun completionDays(): List<Long>

    /**
     * Applies to fixed and custom goals alike, and sets only targetValue, leaving updatedAt as it
     * was.
     */
    @Query("UPDATE daily_goals SET targetValue = :target WHERE id = :goalId")
    suspend fun updateTarget(goalId: Long, target: Double)

    /**
     * A fixed goal's id matches nothing here, so the call changes no row.
     */
    @Query("UPDATE daily_goals SET title = :title, description = :description, targetValue = :target WHERE id = :goalId AND isCustom = 1")
    suspend fun updateCustomGoal(goalId: Long, title: String, description: String, target: Double)

    /**
     * Same guard: fixed goals cannot be deleted through this, and the statement itself touches
     * only daily_goals.
     */
    @Query("DELETE FROM daily_goals WHERE id = :goalId AND isCustom = 1")
    suspend fun deleteCustomGoal(goalId: Long)

    /**
     * Removing a completion that is not there changes nothing.
     */
    @Query("DELETE FROM daily_goal_completions WHERE goalId = :goalId AND date = :date")
    suspend fun deleteCompletion(goalId: Long, date: Long)
}
