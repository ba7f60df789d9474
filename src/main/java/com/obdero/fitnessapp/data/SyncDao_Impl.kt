/*
 * Backs the sync code's SQL against a Room database. Every suspend call runs through read or
 * write, which open a read-only connection or a writable one inside a transaction. The observe
 * methods return Flows that Room re-queries whenever the named tables change. The pending_changes
 * queue is fed by queueDayUpload with the current seq counter from sync_state, so ensureSeq must
 * run before the first queue and nextSeq advances the counter. clearPending later removes an entry
 * only if its seq is unchanged. Step claiming and step merging wrap the interface's default bodies
 * in one transaction.
 */
package com.obdero.fitnessapp.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import java.time.LocalDate
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room-style implementation of [SyncDao] on the migrated schema: other phones' step totals live in
 * remote_day_steps, unlocks in achievements, completion days in daily_goal_completions.date, and
 * the profile in user_profile.
 */
public class SyncDao_Impl(
  private val __db: RoomDatabase,
) : SyncDao {
  /**
   * Most entities insert with INSERT OR ABORT, so a row that collides with an existing key fails
   * the whole write instead of overwriting the stored row.
   */
  private val __insertWorkout: EntityInsertAdapter<WorkoutSession> = WORKOUT_SESSIONS.insert("INSERT OR ABORT")
  private val __updateWorkout: EntityDeleteOrUpdateAdapter<WorkoutSession> = WORKOUT_SESSIONS.update()
  private val __deleteWorkout: EntityDeleteOrUpdateAdapter<WorkoutSession> = WORKOUT_SESSIONS.delete()
  private val __insertSets: EntityInsertAdapter<ExerciseSet> = EXERCISE_SETS.insert("INSERT OR ABORT")
  private val __insertRoute: EntityInsertAdapter<RoutePoint> = ROUTE_POINTS.insert("INSERT OR ABORT")
  private val __insertWater: EntityInsertAdapter<WaterIntake> = WATER_INTAKE.insert("INSERT OR ABORT")
  private val __updateWater: EntityDeleteOrUpdateAdapter<WaterIntake> = WATER_INTAKE.update()
  private val __deleteWater: EntityDeleteOrUpdateAdapter<WaterIntake> = WATER_INTAKE.delete()
  private val __insertCardio: EntityInsertAdapter<CardioSession> = CARDIO_SESSIONS.insert("INSERT OR ABORT")
  private val __updateCardio: EntityDeleteOrUpdateAdapter<CardioSession> = CARDIO_SESSIONS.update()
  private val __deleteCardio: EntityDeleteOrUpdateAdapter<CardioSession> = CARDIO_SESSIONS.delete()
  private val __insertGoal: EntityInsertAdapter<DailyGoal> = DAILY_GOALS.insert("INSERT OR ABORT")
  private val __updateGoal: EntityDeleteOrUpdateAdapter<DailyGoal> = DAILY_GOALS.update()
  private val __deleteGoal: EntityDeleteOrUpdateAdapter<DailyGoal> = DAILY_GOALS.delete()
  private val __insertTemplate: EntityInsertAdapter<SessionTemplate> = SESSION_TEMPLATES.insert("INSERT OR ABORT")
  private val __updateTemplate: EntityDeleteOrUpdateAdapter<SessionTemplate> = SESSION_TEMPLATES.update()
  private val __deleteTemplate: EntityDeleteOrUpdateAdapter<SessionTemplate> = SESSION_TEMPLATES.delete()
  private val __insertCustomExercise: EntityInsertAdapter<CustomExercise> = CUSTOM_EXERCISES.insert("INSERT OR ABORT")
  private val __updateCustomExercise: EntityDeleteOrUpdateAdapter<CustomExercise> = CUSTOM_EXERCISES.update()
  private val __deleteCustomExercise: EntityDeleteOrUpdateAdapter<CustomExercise> = CUSTOM_EXERCISES.delete()
  /**
   * Completions, the profile and sync state use INSERT OR REPLACE instead, so writing a row whose
   * key already exists replaces it; this is what makes setState and upsertProfile behave as
   * upserts.
   */
  private val __insertCompletion: EntityInsertAdapter<DailyGoalCompletion> = GOAL_COMPLETIONS.insert("INSERT OR REPLACE")
  private val __upsertProfile: EntityInsertAdapter<UserProfile> = USER_PROFILE.insert("INSERT OR REPLACE")
  private val __setState: EntityInsertAdapter<SyncStateEntry> = SYNC_STATE.insert("INSERT OR REPLACE")

  /**
   * Read-only and outside a transaction; Room's performSuspending takes (db, isReadOnly,
   * inTransaction, block).
   */
  private suspend fun <T> read(block: (SQLiteConnection) -> T): T = performSuspending(__db, true, false, block)

  /**
   * Writable and wrapped in a transaction, so getTotalChangedRows in unlockAt and seenAt reads the
   * count on the same connection right after its UPDATE.
   */
  private suspend fun <T> write(block: (SQLiteConnection) -> T): T = performSuspending(__db, false, true, block)

  /**
   * For single-row aggregates: COUNT(*) always yields exactly one row, so first() finds it even on
   * an empty table, where the result is 0.
   */
  private fun count(connection: SQLiteConnection, sql: String): Int =
    connection.queryList(sql) { getLong(0).toInt() }.first()

  // ── pending changes and state ─────────────────────────────────────────────

  public override fun observePendingCount(): Flow<Int> = createFlow(__db, false, arrayOf("pending_changes")) {
    // Room re-runs this count and emits again whenever pending_changes is written.
    count(it, "SELECT COUNT(*) FROM pending_changes")
  }

  public override fun observeUrgentPendingCount(): Flow<Int> = createFlow(__db, false, arrayOf("pending_changes")) {
    // 'days' entries are left out, so three queued days and one workout change give 1 here and 4
    // from observePendingCount.
    count(it, "SELECT COUNT(*) FROM pending_changes WHERE collection != 'days'")
  }

  /**
   * Stamps the entry with the current seq from sync_state. If the 'seq' row doesn't exist, the
   * SELECT yields no rows and nothing is queued, which is why ensureSeq has to run first. OR
   * REPLACE replaces a conflicting queued row instead of failing the write.
   */
  public override suspend fun queueDayUpload(day: String): Unit = write {
    it.execute(
      "INSERT OR REPLACE INTO pending_changes (collection, docId, deleted, seq) " +
        "SELECT 'days', ?, 0, value FROM sync_state WHERE `key` = 'seq'",
      day,
    )
  }

  /**
   * Advances the counter in place; without a 'seq' row it updates nothing. Entries queued after
   * this call carry the new value, which is what clearPending compares against.
   */
  public override suspend fun nextSeq(): Unit = write {
    it.execute("UPDATE sync_state SET value = value + 1 WHERE `key` = 'seq'")
  }

  public override suspend fun ensureSeq(): Unit = write {
    // OR IGNORE keeps an existing counter, so calling this repeatedly never resets seq to 0.
    it.execute("INSERT OR IGNORE INTO sync_state (`key`, value) VALUES ('seq', 0)")
  }

  /**
   * Emits null while the key has no row, then the stored value once setState writes one.
   */
  public override fun observeState(key: String): Flow<Long?> = createFlow(__db, false, arrayOf("sync_state")) {
    it.queryList("SELECT value FROM sync_state WHERE `key` = ?", key) { getLong(0) }.firstOrNull()
  }

  public override suspend fun state(key: String): Long? = read {
    it.queryList("SELECT value FROM sync_state WHERE `key` = ?", key) { getLong(0) }.firstOrNull()
  }

  public override suspend fun setState(entry: SyncStateEntry): Unit = write { __setState.insert(it, entry) }

  /**
   * Null when nothing is queued for this document.
   */
  public override suspend fun pendingChange(collection: String, docId: String): PendingChange? = read {
    it.queryList("SELECT * FROM pending_changes WHERE collection = ? AND docId = ?", collection, docId) {
      pendingChange()
    }.firstOrNull()
  }

  public override suspend fun pendingChanges(): List<PendingChange> = read {
    // Ordered by seq, so entries come out in stamping order; entries sharing a seq have no defined
    // order among themselves.
    it.queryList("SELECT * FROM pending_changes ORDER BY seq") { pendingChange() }
  }

  public override suspend fun pendingCompletions(day: String): List<PendingChange> = read {
    // Prefix match on docId, so day 'abc' matches 'abc' and 'abc-7'. LIKE also treats % and _
    // inside day as wildcards and ignores case for ASCII letters.
    it.queryList("SELECT * FROM pending_changes WHERE collection = 'dayGoals' AND docId LIKE ? || '%'", day) {
      pendingChange()
    }
  }

  /**
   * Deletes only if the entry still has the seq read earlier. If its seq has since changed, for
   * example to 5 when 4 was passed, nothing matches and the row stays queued.
   */
  public override suspend fun clearPending(collection: String, docId: String, seq: Long): Unit = write {
    it.execute("DELETE FROM pending_changes WHERE collection = ? AND docId = ? AND seq = ?", collection, docId, seq)
  }

  /**
   * Unlike clearPending, this removes the entry whatever its seq.
   */
  public override suspend fun dropPending(collection: String, docId: String): Unit = write {
    it.execute("DELETE FROM pending_changes WHERE collection = ? AND docId = ?", collection, docId)
  }

  // ── steps of other phones (remote_day_steps) ──────────────────────────────

  public override suspend fun claimOwnSteps(pastDeviceIds: Set<String>, currentDeviceId: String): Unit =
    performInTransactionSuspending(__db) { super@SyncDao_Impl.claimOwnSteps(pastDeviceIds, currentDeviceId) }

  /**
   * Returns dates with step rows from the given devices that are not yet claimed by this phone.
   * phoneId IS NULL is spelled out because phoneId != ? evaluates to NULL, not true, for unclaimed
   * rows. Dates are stored as epoch days, converted back and returned ascending, with DISTINCT
   * collapsing several devices on one day.
   */
  public override suspend fun unclaimedStepDates(deviceIds: List<String>): List<LocalDate> = read {
    it.queryList(
      "SELECT DISTINCT date FROM remote_day_steps WHERE deviceId IN (${placeholders(deviceIds.size)}) " +
        "AND (phoneId IS NULL OR phoneId != ?) ORDER BY date",
      *deviceIds.toTypedArray(), THIS_PHONE,
    ) { LocalDateConverter().fromEpochDay(getLong(0)) }
  }

  /**
   * Claims every row of these devices for THIS_PHONE, regardless of date; the id list follows
   * THIS_PHONE in the arguments to match the order of the placeholders in the SQL.
   */
  public override suspend fun markOwnSteps(deviceIds: List<String>): Unit = write {
    it.execute(
      "UPDATE remote_day_steps SET phoneId = ? WHERE deviceId IN (${placeholders(deviceIds.size)})",
      THIS_PHONE, *deviceIds.toTypedArray(),
    )
  }

  public override suspend fun ownPastDevicesOn(date: LocalDate): List<String> = read {
    it.queryList("SELECT DISTINCT deviceId FROM remote_day_steps WHERE date = ? AND phoneId = ?", date, THIS_PHONE) {
      getText(0)
    }
  }

  public override suspend fun ownSteps(date: LocalDate): Long? = read {
    // Reads this phone's own count from daily_steps, not remote_day_steps; null when the date has
    // no row.
    it.queryList("SELECT steps FROM daily_steps WHERE date = ?", date) { getLong(0) }.firstOrNull()
  }

  public override suspend fun deleteRemoteSteps(deviceId: String): Unit = write {
    // Rows already claimed by this phone survive, so removing a device's remote data keeps the
    // steps marked as this phone's own.
    it.execute("DELETE FROM remote_day_steps WHERE deviceId = ? AND (phoneId IS NULL OR phoneId != ?)", deviceId, THIS_PHONE)
  }

  public override suspend fun insertRemoteSteps(date: LocalDate, deviceId: String, steps: Long, phoneId: String?): Unit =
    write {
      // OR IGNORE leaves a conflicting existing row untouched, so its stored count stays even when
      // the new one is higher.
      it.execute(
        "INSERT OR IGNORE INTO remote_day_steps (date, deviceId, steps, phoneId) VALUES (?, ?, ?, ?)",
        date, deviceId, steps, phoneId,
      )
    }

  public override suspend fun raiseRemoteSteps(date: LocalDate, deviceId: String, steps: Long, phoneId: String?): Unit =
    write {
      // Only ever raises the count: steps < ? skips rows at or above the new value, so a stored
      // 500 becomes 800 for steps 800 but stays 500 for 300. phoneId IS ? also matches a NULL
      // argument to NULL rows, which = would not.
      it.execute(
        "UPDATE remote_day_steps SET steps = ? WHERE date = ? AND deviceId = ? AND phoneId IS ? AND steps < ?",
        steps, date, deviceId, phoneId, steps,
      )
    }

  /**
   * Runs the interface's default body in one transaction, so all of its statements commit or roll
   * back together.
   */
  public override suspend fun mergeRemoteSteps(date: LocalDate, deviceId: String, steps: Long, phoneId: String?): Unit =
    performInTransactionSuspending(__db) { super@SyncDao_Impl.mergeRemoteSteps(date, deviceId, steps, phoneId) }

  // ── achievements ──────────────────────────────────────────────────────────

  public override suspend fun unlockAt(id: Long, unlockedAt: Long): Int = write {
    // The IS NULL guard makes the first unlock time stick; a later call changes nothing.
    it.execute("UPDATE achievements SET dateUnlocked = ? WHERE id = ? AND dateUnlocked IS NULL", unlockedAt, id)
    // Returns 1 when this call unlocked the achievement, and 0 for an unknown id or an earlier
    // unlock.
    getTotalChangedRows(it)
  }

  public override suspend fun seenAt(id: Long, seenAt: Long): Int = write {
    // Unlike unlockAt, this overwrites any earlier seenAt; returns 1 for a known id, otherwise 0.
    it.execute("UPDATE achievements SET seenAt = ? WHERE id = ?", seenAt, id)
    getTotalChangedRows(it)
  }

  public override suspend fun achievement(id: Long): Achievement? = read {
    it.queryList("SELECT * FROM achievements WHERE id = ?", id) {
      // Columns are read by name, with dateUnlocked and seenAt nullable.
      Achievement(long("id"), text("title"), text("description"), text("category"), longOrNull("dateUnlocked"),
        longOrNull("seenAt"))
    }.firstOrNull()
  }

  // ── synced rows ───────────────────────────────────────────────────────────

  public override suspend fun workout(syncId: String): WorkoutSession? = read {
    // Synced rows are looked up by syncId; firstOrNull gives null for a document not yet stored
    // locally.
    it.queryList("SELECT * FROM workout_sessions WHERE syncId = ?", syncId) { workoutSession() }.firstOrNull()
  }

  /**
   * Returns the rowid of the new row; a key collision aborts the write instead.
   */
  public override suspend fun insertWorkout(row: WorkoutSession): Long = write { __insertWorkout.insertAndReturnId(it, row) }

  public override suspend fun updateWorkout(row: WorkoutSession): Unit = write { __updateWorkout.handle(it, row) }

  public override suspend fun deleteWorkout(row: WorkoutSession): Unit = write { __deleteWorkout.handle(it, row) }

  public override suspend fun sets(sessionId: Long): List<ExerciseSet> = read {
    it.queryList("SELECT * FROM exercise_sets WHERE sessionId = ?", sessionId) { exerciseSet() }
  }

  public override suspend fun deleteSets(sessionId: Long): Unit = write {
    it.execute("DELETE FROM exercise_sets WHERE sessionId = ?", sessionId)
  }

  public override suspend fun insertSets(sets: List<ExerciseSet>): Unit = write { __insertSets.insert(it, sets) }

  public override suspend fun route(sessionId: Long): List<RoutePoint> = read {
    // Route points are linked to their session through cardioSessionId.
    it.queryList("SELECT * FROM route_points WHERE cardioSessionId = ?", sessionId) { routePoint() }
  }

  public override suspend fun deleteRoute(sessionId: Long): Unit = write {
    it.execute("DELETE FROM route_points WHERE cardioSessionId = ?", sessionId)
  }

  public override suspend fun insertRoute(points: List<RoutePoint>): Unit = write { __insertRoute.insert(it, points) }

  public override suspend fun water(syncId: String): WaterIntake? = read {
    it.queryList("SELECT * FROM water_intake WHERE syncId = ?", syncId) { waterIntake() }.firstOrNull()
  }

  public override suspend fun insertWater(row: WaterIntake): Long = write { __insertWater.insertAndReturnId(it, row) }

  public override suspend fun updateWater(row: WaterIntake): Unit = write { __updateWater.handle(it, row) }

  public override suspend fun deleteWater(row: WaterIntake): Unit = write { __deleteWater.handle(it, row) }

  public override suspend fun cardio(syncId: String): CardioSession? = read {
    it.queryList("SELECT * FROM cardio_sessions WHERE syncId = ?", syncId) { cardioSession() }.firstOrNull()
  }

  public override suspend fun insertCardio(row: CardioSession): Long = write { __insertCardio.insertAndReturnId(it, row) }

  public override suspend fun updateCardio(row: CardioSession): Unit = write { __updateCardio.handle(it, row) }

  public override suspend fun deleteCardio(row: CardioSession): Unit = write { __deleteCardio.handle(it, row) }

  public override suspend fun goal(syncId: String): DailyGoal? = read {
    it.queryList("SELECT * FROM daily_goals WHERE syncId = ?", syncId) { dailyGoal() }.firstOrNull()
  }

  public override suspend fun insertGoal(row: DailyGoal): Long = write { __insertGoal.insertAndReturnId(it, row) }

  public override suspend fun updateGoal(row: DailyGoal): Unit = write { __updateGoal.handle(it, row) }

  public override suspend fun deleteGoal(row: DailyGoal): Unit = write { __deleteGoal.handle(it, row) }

  public override suspend fun template(syncId: String): SessionTemplate? = read {
    it.queryList("SELECT * FROM session_templates WHERE syncId = ?", syncId) { sessionTemplate() }.firstOrNull()
  }

  public override suspend fun insertTemplate(row: SessionTemplate): Long =
    write { __insertTemplate.insertAndReturnId(it, row) }

  public override suspend fun updateTemplate(row: SessionTemplate): Unit = write { __updateTemplate.handle(it, row) }

  public override suspend fun deleteTemplate(row: SessionTemplate): Unit = write { __deleteTemplate.handle(it, row) }

  /**
   * Custom exercises are keyed by a String id rather than syncId, and their insert returns no row
   * id.
   */
  public override suspend fun customExercise(id: String): CustomExercise? = read {
    it.queryList("SELECT * FROM custom_exercises WHERE id = ?", id) { customExercise() }.firstOrNull()
  }

  public override suspend fun insertCustomExercise(row: CustomExercise): Unit =
    write { __insertCustomExercise.insert(it, row) }

  public override suspend fun updateCustomExercise(row: CustomExercise): Unit =
    write { __updateCustomExercise.handle(it, row) }

  public override suspend fun deleteCustomExercise(row: CustomExercise): Unit =
    write { __deleteCustomExercise.handle(it, row) }

  // ── goal completions ──────────────────────────────────────────────────────

  public override suspend fun insertCompletion(row: DailyGoalCompletion): Long =
    write { __insertCompletion.insertAndReturnId(it, row) }

  public override suspend fun deleteCompletion(id: Long): Unit = write {
    it.execute("DELETE FROM daily_goal_completions WHERE id = ?", id)
  }

  public override suspend fun completionsOn(dayStart: Long): List<CompletionWithGoal> =
    performSuspending(__db, true, true) {
      it.queryList(
        "SELECT c.id, c.goalId, c.date, c.completedAt, g.syncId FROM daily_goal_completions c " +
          "INNER JOIN daily_goals g ON g.id = c.goalId WHERE c.date = ?",
        dayStart,
      ) { CompletionWithGoal(getLong(0), getLong(1), getLong(2), getLong(3), getText(4)) }
    }

  /**
   * Matches on the goal's syncId and the stored day value; null when that goal has no completion
   * for the day.
   */
  public override suspend fun completedAt(dayStart: Long, goalSyncId: String): Long? = read {
    it.queryList(
      "SELECT c.completedAt FROM daily_goal_completions c INNER JOIN daily_goals g ON g.id = c.goalId " +
        "WHERE g.syncId = ? AND c.date = ?",
      goalSyncId, dayStart,
    ) { getLong(0) }.firstOrNull()
  }

  // ── profile ───────────────────────────────────────────────────────────────

  public override suspend fun profile(): UserProfile? = read {
    // LIMIT 1 reads a single profile row even if more exist.
    it.queryList("SELECT * FROM user_profile LIMIT 1") { userProfile() }.firstOrNull()
  }

  public override suspend fun touchProfile(now: Long): Unit = write {
    // With no WHERE clause, this stamps updatedAt on every profile row.
    it.execute("UPDATE user_profile SET updatedAt = ?", now)
  }

  public override suspend fun upsertProfile(row: UserProfile): Unit = write { __upsertProfile.insert(it, row) }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/**
 * Maps a SELECT * row of pending_changes by column name, so the table's column order doesn't
 * matter.
 */
private fun androidx.sqlite.SQLiteStatement.pendingChange() =
  PendingChange(text("collection"), text("docId"), bool("deleted"), long("seq"))
