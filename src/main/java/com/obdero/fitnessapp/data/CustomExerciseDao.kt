/*
 * Declares the Room queries for custom exercises, plus the exercise_sets and session_templates
 * statements used to count, move or re-point their references. Methods returning Flow re-emit when
 * their tables change, and the suspend ones run once.
 */
package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** The user's own exercises, and the sets and strength templates that refer to them by id. */
@Dao
interface CustomExerciseDao {
    /**
     * No archived filter is applied, so archived rows appear too.
     */
    @Query("SELECT * FROM custom_exercises ORDER BY name")
    fun observeAll(): Flow<List<CustomExercise>>

    @Query("SELECT * FROM custom_exercises ORDER BY name")
    suspend fun all(): List<CustomExercise>

    /**
     * Null when no exercise has that id.
     */
    @Query("SELECT * FROM custom_exercises WHERE id = :id")
    suspend fun get(id: String): CustomExercise?

    @Insert
    suspend fun insert(exercise: CustomExercise)

    /**
     * Rows are matched by id; an id that is not stored changes nothing.
     */
    @Update
    suspend fun update(exercise: CustomExercise)

    @Delete
    suspend fun delete(exercise: CustomExercise)

    /**
     * Archived exercises are counted as well.
     */
    @Query("SELECT COUNT(*) FROM custom_exercises")
    suspend fun count(): Int

    /** Exercise ids of logged sets, most recently used first. */
    @Query(
        """
        SELECT s.exerciseId FROM exercise_sets s INNER JOIN workout_sessions w ON w.id = s.sessionId
        WHERE s.exerciseId IS NOT NULL GROUP BY s.exerciseId ORDER BY MAX(w.date) DESC LIMIT :limit
        """
    )
    /**
     * Only sets whose session row exists count, because of the inner join; limit caps the list
     * length.
     */
    fun observeRecentIds(limit: Int): Flow<List<String>>

    /** How many workouts log each exercise id. */
    @Query(
        "SELECT exerciseId, COUNT(DISTINCT sessionId) AS workouts FROM exercise_sets " +
            "WHERE exerciseId IS NOT NULL GROUP BY exerciseId"
    )
    fun observeUsage(): Flow<List<ExerciseUsage>>

    /**
     * Returns 0 for an id no set uses.
     */
    @Query("SELECT COUNT(DISTINCT sessionId) FROM exercise_sets WHERE exerciseId = :id")
    suspend fun workoutsUsing(id: String): Int

    @Query("SELECT * FROM session_templates WHERE type = 'strength'")
    suspend fun strengthTemplates(): List<SessionTemplate>

    @Query("SELECT * FROM exercise_sets")
    suspend fun allSets(): List<ExerciseSet>

    /** Gives the sets [setIds] the exercise id [exerciseId]. */
    @Query("UPDATE exercise_sets SET exerciseId = :exerciseId WHERE id IN (:setIds)")
    suspend fun pointSets(setIds: List<Long>, exerciseId: String)

    /** Moves every set of exercise [fromId] to [toId]. */
    @Query("UPDATE exercise_sets SET exerciseId = :toId WHERE exerciseId = :fromId")
    suspend fun repointSets(fromId: String, toId: String)

    /**
     * exercises is replaced as one string; nothing here merges it with the stored value.
     */
    @Query("UPDATE session_templates SET exercises = :exercises WHERE id = :templateId")
    suspend fun setTemplateExercises(templateId: Long, exercises: String)
}
