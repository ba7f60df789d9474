/*
 * Room data access for cardio workouts, covering finished sessions with their route points,
 * statistics sums, and an in-progress outdoor recording kept in separate active tables for crash
 * recovery. While recording, points, log entries and the session row are written together through
 * saveActiveProgress. Starting a recording through createUnfinishedSessionEnforced keeps at most
 * one unfinished active row. The Flow queries re-emit whenever their tables change, and the
 * suspend queries return one snapshot.
 */
package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation; the two methods with bodies run the generated queries inside
 * one database transaction.
 */
@Dao
interface CardioDao {

    // ---------------- Cardio session ----------------
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCardioSession(session: CardioSession): Long

    /**
     * Matches the row by primary key; if no row has that id, nothing changes.
     */
    @Update
    suspend fun updateCardioSession(session: CardioSession)

    @Delete
    suspend fun deleteCardioSession(session: CardioSession)

    /**
     * Newest first by start time; the same query also backs the one-shot getAllCardioSessions
     * below.
     */
    @Query("SELECT * FROM cardio_sessions ORDER BY startTimeEpochMs DESC")
    fun observeCardioSessions(): Flow<List<CardioSession>>

    @Query("SELECT * FROM cardio_sessions ORDER BY startTimeEpochMs DESC")
    suspend fun getAllCardioSessions(): List<CardioSession>

    /**
     * Returns null when no session has this id.
     */
    @Query("SELECT * FROM cardio_sessions WHERE id = :sessionId LIMIT 1")
    suspend fun getCardioSession(sessionId: Long): CardioSession?

    @Query("SELECT * FROM cardio_sessions WHERE id = :sessionId LIMIT 1")
    fun observeCardioSession(sessionId: Long): Flow<CardioSession?>

    /**
     * One unordered timestamp per session, so a day with two sessions yields two entries.
     */
    @Query("SELECT startTimeEpochMs FROM cardio_sessions")
    suspend fun getAllCardioSessionDates(): List<Long>

    // ---------------- Stats helpers ----------------
    @Query("SELECT IFNULL(SUM(distanceMeters),0) FROM cardio_sessions WHERE cardioType != 'INDOOR_TREADMILL'")
    suspend fun getTotalOutdoorDistance(): Double?

    @Query("SELECT IFNULL(SUM(caloriesBurned),0) FROM cardio_sessions WHERE cardioType != 'INDOOR_TREADMILL' AND startTimeEpochMs BETWEEN :startInclusive AND :endExclusive")
    suspend fun sumOutdoorCaloriesInRange(startInclusive: Long, endExclusive: Long): Double

    /**
     * The type must match the stored cardioType text exactly; returns 0 when none match.
     */
    @Query("SELECT COUNT(*) FROM cardio_sessions WHERE cardioType = :type")
    suspend fun countSessionsByType(type: String): Int

    @Query("SELECT COUNT(*) FROM cardio_sessions WHERE cardioType = :type AND startTimeEpochMs BETWEEN :startInclusive AND :endExclusive")
    suspend fun countSessionsByTypeInRange(type: String, startInclusive: Long, endExclusive: Long): Int

    /**
     * IFNULL turns the MAX over an empty set into 0, so no earlier TREADMILL rows gives 0.
     * Excluding an id lets a just-saved session be compared with the others.
     */
    @Query("SELECT IFNULL(MAX(avgSpeedKmh),0) FROM cardio_sessions WHERE cardioType = 'TREADMILL' AND id != :excludeId")
    suspend fun getBestPaceExcluding(excludeId: Long): Double?

    @Query("SELECT COUNT(*) FROM cardio_sessions")
    suspend fun countSessions(): Int

    /**
     * The aggregate always yields exactly one row, so the list holds a single value, 0 when
     * nothing matches.
     */
    @Query("SELECT IFNULL(SUM(durationSeconds),0) FROM cardio_sessions WHERE cardioType != 'INDOOR_TREADMILL' AND startTimeEpochMs BETWEEN :startInclusive AND :endExclusive")
    suspend fun activeSecondsInRange(startInclusive: Long, endExclusive: Long): List<Int>

    /**
     * Aggregates for a half-open range.
     * Treats WALKING specially by classification type:
     * - distance is summed from cardio_sessions regardless of type
     * - calories from WALKING are counted as step calories (steps.caloriesBurned)
     * - walkingKcal = outdoor (runs/treadmill) calories + WALKING step calories (avoid double counting)
     */
    @Query("""
        SELECT
            COALESCE((SELECT IFNULL(SUM(distanceMeters),0) FROM cardio_sessions c
                      WHERE c.startTimeEpochMs BETWEEN :startInclusive AND :endExclusive), 0) AS distanceMeters,

            COALESCE((SELECT IFNULL(SUM(durationSeconds),0) FROM cardio_sessions c
                      WHERE c.startTimeEpochMs BETWEEN :startInclusive AND :endExclusive), 0) AS outdoorDurationSeconds,

            (
                COALESCE((SELECT SUM(caloriesBurned) FROM cardio_sessions c
                          WHERE c.startTimeEpochMs BETWEEN :startInclusive AND :endExclusive
                          AND c.cardioType != 'INDOOR_TREADMILL'
                          AND c.cardioType != 'WALKING'), 0)
                +
                COALESCE((SELECT SUM(caloriesBurned) FROM steps s2
                          WHERE s2.epochDayStartMs BETWEEN :startInclusive AND :endExclusive), 0)
            ) AS walkingKcal,

            COALESCE((SELECT SUM(caloriesBurned) FROM steps s3
                      WHERE s3.epochDayStartMs BETWEEN :startInclusive AND :endExclusive), 0) AS steps

    """)
    /**
     * Every column is a scalar subquery, so exactly one row comes back. Example: in range a RUN of
     * 300 kcal, a WALKING of 120 kcal, an INDOOR_TREADMILL of 80 kcal and step rows of 150 kcal
     * give walkingKcal = 300 + 150 = 450 and steps = 150. distanceMeters and
     * outdoorDurationSeconds still include all three sessions.
     */
    suspend fun getAggregateInRange(startInclusive: Long, endExclusive: Long): CardioAggregate

    @Query("""
        SELECT
            COALESCE((SELECT IFNULL(SUM(distanceMeters),0) FROM cardio_sessions), 0) AS distanceMeters,
            COALESCE((SELECT IFNULL(SUM(durationSeconds),0) FROM cardio_sessions), 0) AS outdoorDurationSeconds,
            (
                COALESCE((SELECT IFNULL(SUM(caloriesBurned),0) FROM cardio_sessions WHERE cardioType != 'INDOOR_TREADMILL' AND cardioType != 'WALKING'), 0)
                +
                COALESCE((SELECT IFNULL(SUM(caloriesBurned),0) FROM steps), 0)
            ) AS walkingKcal,
            COALESCE((SELECT IFNULL(SUM(caloriesBurned),0) FROM steps), 0) AS steps
    """)
    /**
     * Same columns as getAggregateInRange with no time bounds, so each column is a lifetime total.
     */
    suspend fun getLifetimeAggregate(): CardioAggregate

    // --- Route points management ---
    @Insert
    suspend fun insertRoutePoints(points: List<RoutePoint>)
    /**
     * Sorting by sequence restores the order the points were recorded in.
     */
    @Query("SELECT * FROM route_points WHERE sessionId = :sessionId ORDER BY sequence ASC")
    suspend fun getRoutePointsForSession(sessionId: Long): List<RoutePoint>

    // ---------------- Active Outdoor session (crash-safety) ----------------
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertActiveSession(session: ActiveOutdoorSession): Long

    /**
     * Updates by primary key.
     */
    @Update
    suspend fun updateActiveSession(session: ActiveOutdoorSession)

    /**
     * Room maps only the first row, so if several unfinished rows exist, the most recently started
     * one is returned.
     */
    @Query("SELECT * FROM active_outdoor_session WHERE isFinished = 0 ORDER BY startedAtEpochMs DESC")
    suspend fun getUnfinishedSession(): ActiveOutdoorSession?

    @Query("SELECT * FROM active_outdoor_session WHERE isFinished = 0 ORDER BY startedAtEpochMs DESC")
    fun observeUnfinishedSession(): Flow<ActiveOutdoorSession?>

    /**
     * Read by createUnfinishedSessionEnforced before inserting.
     */
    @Query("SELECT COUNT(*) FROM active_outdoor_session WHERE isFinished = 0")
    suspend fun getUnfinishedSessionCount(): Int

    /**
     * Removes only the session row; its active route points are deleted separately by
     * deleteActiveRoutePoints.
     */
    @Query("DELETE FROM active_outdoor_session WHERE id = :sessionId")
    suspend fun deleteActiveSession(sessionId: Long)

    @Query("DELETE FROM active_route_points WHERE activeSessionId = :sessionId")
    suspend fun deleteActiveRoutePoints(sessionId: Long)

    /**
     * Deletes every log row belonging to the given active session.
     */
    @Query("DELETE FROM active_walkrun_log WHERE activeSessionId = :activeSessionId")
    suspend fun deleteUnlinkedRawPoints(activeSessionId: Long)

    /**
     * Deletes log rows of every other active session and keeps only the given one's.
     */
    @Query("DELETE FROM active_walkrun_log WHERE activeSessionId != :activeSessionId")
    suspend fun keepOnlyWalkRunLog(activeSessionId: Long)

    /**
     * Returns at most one row, the one with the smallest timestamp (ties go to the smallest id),
     * or an empty list when the table is empty.
     */
    @Query(
        "SELECT * FROM active_walkrun_log " +
            "ORDER BY timestamp ASC, id ASC " +
            "LIMIT 1"
    )
    suspend fun getLastWalkRunLog(): List<WalkRunLogEntry>


    /**
     * Changes one column and leaves the rest of the row untouched; a missing id updates nothing.
     */
    @Query("UPDATE cardio_sessions SET notes = :notes WHERE id = :sessionId")
    suspend fun updateNotes(sessionId: Long, notes: String)

    /**
     * kcal overwrites the stored value; it is not added to it.
     */
    @Query("UPDATE cardio_sessions SET caloriesBurned = :kcal WHERE id = :sessionId")
    suspend fun updateCalories(sessionId: Long, kcal: Double)

    /**
     * REPLACE overwrites any existing row with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWalkRunLog(entry: WalkRunLogEntry)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertWalkRunLogs(entries: List<WalkRunLogEntry>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertActiveRoutePointsBatch(points: List<ActiveRoutePoint>)

    /**
     * The default conflict strategy aborts, so a duplicate key throws here; inside
     * saveActiveProgress that rolls back the whole batch.
     */
    @Insert
    suspend fun insertRawPoints(points: List<RawRoutePoint>)

    /**
     * Ordering by timestamp, then id, keeps entries with equal timestamps in insert order.
     */
    @Query("SELECT * FROM active_walkrun_log WHERE activeSessionId = :activeSessionId ORDER BY timestamp ASC, id ASC")
    suspend fun getWalkRunLog(activeSessionId: Long): List<WalkRunLogEntry>

    @Query("SELECT * FROM active_route_points WHERE activeSessionId = :sessionId ORDER BY timestamp ASC, id ASC")
    suspend fun getActiveRoutePoints(sessionId: Long): List<ActiveRoutePoint>

    /**
     * Running in a transaction makes the count check and the insert one atomic step.
     */
    @Transaction
    suspend fun createUnfinishedSessionEnforced(session: ActiveOutdoorSession): Long {
        val count = getUnfinishedSessionCount()
        // error() throws IllegalStateException and nothing is inserted.
        if (count > 0) error("Only ONE unfinished session may exist at a time.")
        return insertActiveSession(session)
    }


    /**
     * Either all of these writes commit together or none do.
     */
    @Transaction
    suspend fun saveActiveProgress(
        raw: List<RawRoutePoint>,
        route: List<ActiveRoutePoint>,
        log: List<WalkRunLogEntry>,
        session: ActiveOutdoorSession
    ) {
        // Empty lists are skipped, so no insert runs for them.
        if (raw.isNotEmpty()) insertRawPoints(raw)
        if (route.isNotEmpty()) insertActiveRoutePointsBatch(route)
        if (log.isNotEmpty()) insertWalkRunLogs(log)
        // The session row is written last and always runs, even when all three lists are empty.
        updateActiveSession(session)
    }

    /**
     * Sets cardioSessionId on every log row of the active session, tying them to the saved cardio
     * session.
     */
    @Query(
        """
    UPDATE active_walkrun_log
    SET cardioSessionId = :cardioSessionId
    WHERE activeSessionId = :activeSessionId
    """
    )
    suspend fun linkRawPoints(activeSessionId: Long, cardioSessionId: Long)

    /**
     * Rows are returned in timestamp order, with id breaking ties.
     */
    @Query("SELECT * FROM active_walkrun_log WHERE activeSessionId = :sessionId ORDER BY timestamp ASC, id ASC")
    suspend fun getRawPoints(sessionId: Long): List<RawRoutePoint>
}
