package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface WorkoutDao {

    @Insert
    suspend fun insertSession(session: WorkoutSession): Long

    @Update
    suspend fun updateSession(session: WorkoutSession)

    @Insert
    suspend fun insertSet(set: ExerciseSet): Long

    @Insert
    suspend fun insertSets(sets: List<ExerciseSet>): List<Long>

    @Update
    suspend fun updateSet(set: ExerciseSet)

    @Delete
    suspend fun deleteSet(set: ExerciseSet)

    @Delete
    suspend fun deleteSession(session: WorkoutSession)

    @Query("SELECT * FROM workout_sessions ORDER BY date DESC")
    fun observeSessions(): Flow<List<WorkoutSession>>

    /**
     * Room loads the sets in a second query, so the transaction keeps both reads consistent.
     */
    @Transaction
    @Query("SELECT * FROM workout_sessions ORDER BY date DESC")
    fun observeSessionsWithSets(): Flow<List<SessionWithSets>>

    /**
     * Null when no session has this id.
     */
    @Query("SELECT * FROM workout_sessions WHERE id = :sessionId")
    suspend fun getSession(sessionId: Long): WorkoutSession?

    @Transaction
    @Query("SELECT * FROM workout_sessions WHERE id = :sessionId")
    fun observeSessionWithSets(sessionId: Long): Flow<SessionWithSets?>

    @Query("SELECT * FROM exercise_sets WHERE sessionId = :sessionId ORDER BY position ASC")
    fun observeSetsForSession(sessionId: Long): Flow<List<ExerciseSet>>

    /** Most recent set logged for an exercise, by session date, then by id. */
    @Query(
        "SELECT exercise_sets.* FROM exercise_sets " +
            "INNER JOIN workout_sessions ON exercise_sets.sessionId = workout_sessions.id " +
            "WHERE exercise_sets.exerciseId = :exerciseId " +
            "ORDER BY workout_sessions.date DESC, exercise_sets.id DESC LIMIT 1",
    )
    suspend fun latestSetFor(exerciseId: String): ExerciseSet?

    /** Max logged weight for an exercise within other sessions. */
    @Query(
        "SELECT MAX(weightKg) FROM exercise_sets " +
            "WHERE (exerciseId = :exerciseId OR exerciseName = :exerciseName) AND sessionId != :excludeSessionId",
    )
    /**
     * MAX yields NULL when no set matches, so the result is null for a first-time exercise. Sets
     * under either the id or the name count.
     */
    suspend fun getMaxWeightExcludingSession(
        exerciseId: String?,
        exerciseName: String,
        excludeSessionId: Long,
    ): Double?

    /** Sets for a session once (suspend). */
    @Query("SELECT * FROM exercise_sets WHERE sessionId = :sessionId ORDER BY position ASC")
    suspend fun getSetsForSessionSync(sessionId: Long): List<ExerciseSet>

    @Query("SELECT COUNT(*) FROM workout_sessions")
    suspend fun countSessions(): Int

    /** Finished workout dates (epoch millis), ascending — one entry per session. */
    @Query("SELECT date FROM workout_sessions ORDER BY date ASC")
    suspend fun getAllSessionDates(): List<Long>

    /** Every session. */
    @Query("SELECT * FROM workout_sessions ORDER BY date DESC")
    suspend fun getAllSessions(): List<WorkoutSession>

    /** Durations (seconds) of finished workouts whose date falls in [startInclusive, endExclusive). */
    @Query("SELECT durationSec FROM workout_sessions WHERE date >= :startInclusive AND date < :endExclusive")
    suspend fun durationsInRange(startInclusive: Long, endExclusive: Long): List<Int>

    /**
     * The half-open range lets adjacent ranges share a boundary without counting a session twice.
     */
    @Query("SELECT COUNT(*) FROM workout_sessions WHERE date >= :startInclusive AND date < :endExclusive")
    suspend fun countSessionsInRange(startInclusive: Long, endExclusive: Long): Int

    /** Remove finished workouts that ended up with no sets. */
    @Query("DELETE FROM workout_sessions WHERE id NOT IN (SELECT DISTINCT sessionId FROM exercise_sets)")
    suspend fun deleteEmptySessions()

    @Query("DELETE FROM exercise_sets WHERE sessionId = :sessionId")
    suspend fun deleteSetsForSession(sessionId: Long)

    /**
     * Replaces an existing workout's session row and all of its sets atomically: the edit
     * keeps its session id while the old set rows are dropped. New sets are reinserted as
     * fresh rows (id 0) attached to the session.
     */
    @Transaction
    suspend fun replaceWorkout(session: WorkoutSession, sets: List<ExerciseSet>) {
        // Update matches by primary key, so session.id must be an existing row.
        updateSession(session)
        // Old rows are cleared before the insert. Inside the transaction a failure rolls back, so
        // the session keeps its previous sets.
        deleteSetsForSession(session.id)
        // Ids are reset to 0 so Room assigns fresh ids, and sessionId is forced to session.id so
        // every set attaches to the edited session.
        insertSets(sets.map { it.copy(id = 0, sessionId = session.id) })
    }
}
