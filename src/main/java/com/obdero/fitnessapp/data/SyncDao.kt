/*
 * Data access for syncing: it reads and updates the local upload queue, merges step totals from
 * other devices, records achievement unlocks, and loads and saves each synced entity type. Local
 * changes are queued in pending_changes under a collection and docId together with a seq number.
 * pendingChanges returns them in seq order, and clearPending deletes a row only if its seq still
 * matches. The seq counter is the 'seq' row in sync_state, which every queueing path shares.
 * ensureSeq must run before nextSeq or queueDayUpload, because without that row the UPDATE changes
 * nothing and the INSERT…SELECT inserts nothing.
 */
package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

@Dao
interface SyncDao {

    /** Number of changes still waiting for upload. */
    @Query("SELECT COUNT(*) FROM pending_changes")
    fun observePendingCount(): Flow<Int>

    /**
     * Counts every queued change except step uploads; 'steps' is the collection name that
     * queueDayUpload writes.
     */
    @Query("SELECT COUNT(*) FROM pending_changes WHERE collection != 'steps'")
    fun observeUrgentPendingCount(): Flow<Int>

    /** Takes over the step rows stored under this phone's earlier device ids
     *  and queues each of their days for upload with a fresh seq number. */
    @Transaction
    suspend fun claimOwnSteps(pastDeviceIds: Set<String>, currentDeviceId: String) {
        // This runs before the empty check, so rows under the current id whose phone_id is NULL or
        // differs from THIS_PHONE are removed even when there is nothing to claim.
        deleteRemoteSteps(currentDeviceId) // drop remote rows stored under the current device id
        if (pastDeviceIds.isEmpty()) return
        val ids = pastDeviceIds.toList()
        // The dates must be read before markOwnSteps, because after marking, every row under these
        // ids has phone_id = THIS_PHONE and this query would return nothing.
        val unclaimedDates = unclaimedStepDates(ids)
        markOwnSteps(ids)
        // Each date gets its own seq: if the counter is 4 and two dates are unclaimed, they are
        // queued with seq 5 and 6.
        ensureSeq()
        for (date in unclaimedDates) {
            nextSeq()
            queueDayUpload(date.toString())
        }
    }

    /** Queues one day's step total for upload under the current seq number. */
    @Query("INSERT OR REPLACE INTO pending_changes (collection, docId, seq) SELECT 'steps', :day, value FROM sync_state WHERE `key` = 'seq'")
    suspend fun queueDayUpload(day: String)

    /** Advances the seq counter by one. */
    @Query("UPDATE sync_state SET value = value + 1 WHERE `key` = 'seq'")
    suspend fun nextSeq()

    /** Creates the seq counter if it doesn't exist yet. */
    @Query("INSERT OR IGNORE INTO sync_state (`key`, value) VALUES ('seq', 0)")
    suspend fun ensureSeq()

    /** Dates of step rows under the given device ids not yet claimed by this phone. */
    @Query("SELECT DISTINCT date FROM step_samples WHERE device_id IN (:deviceIds) AND (phone_id IS NULL OR phone_id != '$THIS_PHONE') ORDER BY date")
    suspend fun unclaimedStepDates(deviceIds: List<String>): List<LocalDate>

    /**
     * There is no phone_id filter, so rows that were already marked are written again; this does
     * not change the result.
     */
    @Query("UPDATE step_samples SET phone_id = '$THIS_PHONE' WHERE device_id IN (:deviceIds)")
    suspend fun markOwnSteps(deviceIds: List<String>)

    /** Device ids under which this phone's own steps for one day are stored. */
    @Query("SELECT DISTINCT device_id FROM step_samples WHERE date = :date AND phone_id = '$THIS_PHONE'")
    suspend fun ownPastDevicesOn(date: LocalDate): List<String>

    /** Steps this phone recorded itself for one day. */
    @Query("SELECT COALESCE(SUM(steps), 0) FROM step_samples WHERE date = :date AND phone_id = '$THIS_PHONE'")
    suspend fun ownSteps(date: LocalDate): Long?

    @Query("DELETE FROM step_samples WHERE device_id = :deviceId AND (phone_id IS NULL OR phone_id != '$THIS_PHONE')")
    suspend fun deleteRemoteSteps(deviceId: String)

    @Query("INSERT OR IGNORE INTO step_samples (date, device_id, steps, phone_id) VALUES (:date, :deviceId, :steps, :phoneId)")
    suspend fun insertRemoteSteps(date: LocalDate, deviceId: String, steps: Long, phoneId: String?)

    /**
     * `IS` also matches when both sides are NULL, so a null phoneId finds rows whose phone_id is
     * NULL, which `=` would miss.
     */
    @Query("UPDATE step_samples SET steps = :steps WHERE date = :date AND device_id = :deviceId AND phone_id IS :phoneId AND steps < :steps")
    suspend fun raiseRemoteSteps(date: LocalDate, deviceId: String, steps: Long, phoneId: String?)

    /** Stores a remote day total, keeping the larger value if the row already exists. */
    @Transaction
    suspend fun mergeRemoteSteps(date: LocalDate, deviceId: String, steps: Long, phoneId: String? = null) {
        // If a row exists, the insert is ignored and the raise replaces steps only when the stored
        // value is smaller. With 3000 stored, a remote 5000 becomes 5000, while a remote 2000
        // leaves 3000.
        insertRemoteSteps(date, deviceId, steps, phoneId)
        raiseRemoteSteps(date, deviceId, steps, phoneId)
    }

    /**
     * Returns the number of rows changed: 1 when the unlock was recorded, and 0 when the id is
     * missing or unlocked_at is already set, so the first unlock time is never overwritten.
     */
    @Query("UPDATE achievement_unlocks SET unlocked_at = :unlockedAt WHERE id = :id AND unlocked_at IS NULL")
    suspend fun unlockAt(id: Long, unlockedAt: Long): Int

    /** Marks an unlock as seen without touching unlocked_at. */
    @Query("UPDATE achievement_unlocks SET seen_at = :seenAt WHERE id = :id")
    suspend fun seenAt(id: Long, seenAt: Long): Int

    /**
     * Returns null when no unlock row has this id.
     */
    @Query("SELECT * FROM achievement_unlocks WHERE id = :id")
    suspend fun achievement(id: Long): Achievement?

    @Query("SELECT value FROM sync_state WHERE `key` = :key")
    fun observeState(key: String): Flow<Long?>

    /**
     * One-shot read of the same value observeState emits; returns null when the key has no row.
     */
    @Query("SELECT value FROM sync_state WHERE `key` = :key")
    suspend fun state(key: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun setState(entry: SyncStateEntry)

    /**
     * Returns null when nothing is queued for this collection and docId.
     */
    @Query("SELECT * FROM pending_changes WHERE collection = :collection AND docId = :docId")
    suspend fun pendingChange(collection: String, docId: String): PendingChange?

    @Query("SELECT * FROM pending_changes ORDER BY seq")
    suspend fun pendingChanges(): List<PendingChange>

    /**
     * Prefix match on docId: every completion whose docId begins with day is returned. Any % or _
     * inside day also acts as a LIKE wildcard.
     */
    @Query("SELECT * FROM pending_changes WHERE collection = 'completions' AND docId LIKE :day || '%'")
    suspend fun pendingCompletions(day: String): List<PendingChange>

    /**
     * The seq condition means a change queued again after this upload started keeps its newer row,
     * so it is still sent later.
     */
    @Query("DELETE FROM pending_changes WHERE collection = :collection AND docId = :docId AND seq = :seq")
    suspend fun clearPending(collection: String, docId: String, seq: Long)

    /**
     * Unlike clearPending, this removes the queued change whatever its seq.
     */
    @Query("DELETE FROM pending_changes WHERE collection = :collection AND docId = :docId")
    suspend fun dropPending(collection: String, docId: String)

    /**
     * Looks up by sync id rather than the local primary key; returns null when no workout has this
     * id.
     */
    @Query("SELECT * FROM workouts WHERE sync_id = :syncId")
    suspend fun workout(syncId: String): WorkoutSession?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertWorkout(row: WorkoutSession): Long

    /**
     * Room matches the row by its primary key, so row must carry the local id, not only the sync
     * id.
     */
    @Update
    suspend fun updateWorkout(row: WorkoutSession)

    @Delete
    suspend fun deleteWorkout(row: WorkoutSession)

    /**
     * Sets hang off the local session id, so they are read, deleted and reinserted per session
     * alongside the workout.
     */
    @Query("SELECT * FROM exercise_sets WHERE session_id = :sessionId")
    suspend fun sets(sessionId: Long): List<ExerciseSet>

    @Query("DELETE FROM exercise_sets WHERE session_id = :sessionId")
    suspend fun deleteSets(sessionId: Long)

    /**
     * ABORT fails the whole insert on a key conflict, so deleteSets usually has to run first when
     * sets are replaced.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertSets(sets: List<ExerciseSet>)

    /**
     * Route points are keyed by session_id like the sets and are handled the same way.
     */
    @Query("SELECT * FROM route_points WHERE session_id = :sessionId")
    suspend fun route(sessionId: Long): List<RoutePoint>

    @Query("DELETE FROM route_points WHERE session_id = :sessionId")
    suspend fun deleteRoute(sessionId: Long)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertRoute(points: List<RoutePoint>)

    @Query("SELECT * FROM water_intake WHERE sync_id = :syncId")
    suspend fun water(syncId: String): WaterIntake?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertWater(row: WaterIntake): Long

    @Update
    suspend fun updateWater(row: WaterIntake)

    @Delete
    suspend fun deleteWater(row: WaterIntake)

    @Query("SELECT * FROM cardio_sessions WHERE sync_id = :syncId")
    suspend fun cardio(syncId: String): CardioSession?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertCardio(row: CardioSession): Long

    @Update
    suspend fun updateCardio(row: CardioSession)

    @Delete
    suspend fun deleteCardio(row: CardioSession)

    @Query("SELECT * FROM daily_goals WHERE sync_id = :syncId")
    suspend fun goal(syncId: String): DailyGoal?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertGoal(row: DailyGoal): Long

    @Update
    suspend fun updateGoal(row: DailyGoal)

    @Delete
    suspend fun deleteGoal(row: DailyGoal)

    @Query("SELECT * FROM session_templates WHERE sync_id = :syncId")
    suspend fun template(syncId: String): SessionTemplate?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertTemplate(row: SessionTemplate): Long

    @Update
    suspend fun updateTemplate(row: SessionTemplate)

    @Delete
    suspend fun deleteTemplate(row: SessionTemplate)

    @Query("SELECT * FROM custom_exercises WHERE id = :id")
    suspend fun customExercise(id: String): CustomExercise?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertCustomExercise(row: CustomExercise)

    @Update
    suspend fun updateCustomExercise(row: CustomExercise)

    @Delete
    suspend fun deleteCustomExercise(row: CustomExercise)

    /**
     * REPLACE overwrites a conflicting completion row, and the returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCompletion(row: DailyGoalCompletion): Long

    @Query("DELETE FROM daily_goal_completions WHERE id = :id")
    suspend fun deleteCompletion(id: Long)

    @Transaction
    @Query("SELECT * FROM daily_goal_completions WHERE day_start = :dayStart")
    suspend fun completionsOn(dayStart: Long): List<CompletionWithGoal>

    /**
     * Returns null when that goal has no completion on that day.
     */
    @Query("SELECT completed_at FROM daily_goal_completions WHERE goal_sync_id = :goalSyncId AND day_start = :dayStart")
    suspend fun completedAt(dayStart: Long, goalSyncId: String): Long?

    @Query("SELECT * FROM profile LIMIT 1")
    suspend fun profile(): UserProfile?

    @Query("UPDATE profile SET updated_at = :now")
    suspend fun touchProfile(now: Long)

    /**
     * REPLACE inserts the profile or overwrites the row with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfile(row: UserProfile)

}
