/*
 * Implements CustomExerciseDao on Room's connection API. Each method prepares its SQL through the
 * queryList and execute helpers and binds values through bindValue. One-shot calls run inside
 * performSuspending, and observe calls come from createFlow, keyed by the tables they read. The
 * write adapters come from the shared CUSTOM_EXERCISES writer.
 */
package com.obdero.fitnessapp.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/** Room-style implementation of [CustomExerciseDao]: reads run read-only, each write in its own transaction. */
public class CustomExerciseDao_Impl(
  private val __db: RoomDatabase,
) : CustomExerciseDao {
  /**
   * INSERT OR ABORT with a caller-given id, so inserting an id that is already stored fails
   * instead of replacing the row.
   */
  private val __insertAdapter: EntityInsertAdapter<CustomExercise> = CUSTOM_EXERCISES.insert("INSERT OR ABORT")
  /**
   * Update and delete match on id, the first column of CUSTOM_EXERCISES.
   */
  private val __updateAdapter: EntityDeleteOrUpdateAdapter<CustomExercise> = CUSTOM_EXERCISES.update()
  private val __deleteAdapter: EntityDeleteOrUpdateAdapter<CustomExercise> = CUSTOM_EXERCISES.delete()

  /**
   * The false argument means no transaction; the flow re-runs the query whenever custom_exercises
   * changes.
   */
  public override fun observeAll(): Flow<List<CustomExercise>> =
    createFlow(__db, false, arrayOf("custom_exercises")) {
      it.queryList("SELECT * FROM custom_exercises ORDER BY name") { customExercise() }
    }

  /**
   * The two flags mark the call read-only and outside a transaction; the write methods below pass
   * the opposite pair.
   */
  public override suspend fun all(): List<CustomExercise> = performSuspending(__db, true, false) {
    it.queryList("SELECT * FROM custom_exercises ORDER BY name") { customExercise() }
  }

  public override suspend fun `get`(id: String): CustomExercise? = performSuspending(__db, true, false) {
    // id is the primary key, so at most one row comes back, and no row gives null.
    it.queryList("SELECT * FROM custom_exercises WHERE id = ?", id) { customExercise() }.firstOrNull()
  }

  public override suspend fun insert(exercise: CustomExercise): Unit = performSuspending(__db, false, true) {
    __insertAdapter.insert(it, exercise)
  }

  public override suspend fun update(exercise: CustomExercise): Unit = performSuspending(__db, false, true) {
    __updateAdapter.handle(it, exercise)
  }

  public override suspend fun delete(exercise: CustomExercise): Unit = performSuspending(__db, false, true) {
    __deleteAdapter.handle(it, exercise)
  }

  public override suspend fun count(): Int = performSuspending(__db, true, false) {
    // COUNT always yields exactly one row, so first has a row to return; the value is read as a
    // long and narrowed.
    it.queryList("SELECT COUNT(*) FROM custom_exercises") { getLong(0).toInt() }.first()
  }

  /**
   * Both joined tables are watched, so a new set or a changed session date re-emits the list.
   */
  public override fun observeRecentIds(limit: Int): Flow<List<String>> =
    createFlow(__db, false, arrayOf("exercise_sets", "workout_sessions")) {
      it.queryList(
        "SELECT s.exerciseId FROM exercise_sets s INNER JOIN workout_sessions w ON w.id = s.sessionId " +
          "WHERE s.exerciseId IS NOT NULL GROUP BY s.exerciseId ORDER BY MAX(w.date) DESC LIMIT ?",
        limit,
      ) { getText(0) }
    }

  /**
   * Only exercise_sets is watched because the query reads no other table.
   */
  public override fun observeUsage(): Flow<List<ExerciseUsage>> = createFlow(__db, false, arrayOf("exercise_sets")) {
    it.queryList(
      "SELECT exerciseId, COUNT(DISTINCT sessionId) AS workouts FROM exercise_sets " +
        "WHERE exerciseId IS NOT NULL GROUP BY exerciseId",
    ) { ExerciseUsage(getText(0), getLong(1).toInt()) }
  }

  public override suspend fun workoutsUsing(id: String): Int = performSuspending(__db, true, false) {
    it.queryList("SELECT COUNT(DISTINCT sessionId) FROM exercise_sets WHERE exerciseId = ?", id) {
      // As in count, the single aggregate row is always there, with 0 when nothing matches.
      getLong(0).toInt()
    }.first()
  }

  public override suspend fun strengthTemplates(): List<SessionTemplate> = performSuspending(__db, true, false) {
    // The type is bound as a parameter from SessionTemplate.TYPE_STRENGTH rather than written into
    // the SQL.
    it.queryList("SELECT * FROM session_templates WHERE type = ?", SessionTemplate.TYPE_STRENGTH) { sessionTemplate() }
  }

  public override suspend fun allSets(): List<ExerciseSet> = performSuspending(__db, true, false) {
    it.queryList("SELECT * FROM exercise_sets") { exerciseSet() }
  }

  public override suspend fun pointSets(setIds: List<Long>, exerciseId: String): Unit =
    performSuspending(__db, false, true) {
      // exerciseId takes index 1 and the set ids follow in order. With setIds [4, 9] the SQL ends
      // IN (?,?) and binds exerciseId, 4, 9.
      it.execute(
        "UPDATE exercise_sets SET exerciseId = ? WHERE id IN (${placeholders(setIds.size)})",
        exerciseId, *setIds.toTypedArray(),
      )
    }

  public override suspend fun repointSets(fromId: String, toId: String): Unit = performSuspending(__db, false, true) {
    // Bind order follows the SQL: toId fills the SET placeholder and fromId the WHERE one.
    it.execute("UPDATE exercise_sets SET exerciseId = ? WHERE exerciseId = ?", toId, fromId)
  }

  public override suspend fun setTemplateExercises(templateId: Long, exercises: String): Unit =
    performSuspending(__db, false, true) {
      it.execute("UPDATE session_templates SET exercises = ? WHERE id = ?", exercises, templateId)
    }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
