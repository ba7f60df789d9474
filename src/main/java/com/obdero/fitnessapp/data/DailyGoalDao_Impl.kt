/*
 * Reads and writes daily goals and their per-day completions in a Room database, using prepared
 * SQLite statements on connections the database hands out. Every write runs through
 * performSuspending as a non-read-only call inside a transaction, and every one-shot read runs as
 * a read-only call with no transaction. The observe methods instead return Flows from createFlow,
 * which re-run their query whenever one of the listed tables changes. Rows are mapped to
 * DailyGoal, DailyGoalCompletion or GoalCompletionEvent by column position, with booleans stored
 * as 0 or 1 integers. Three insert adapters are built once in init and shared by the insert
 * methods.
 */
package com.obdero.fitnessapp.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements DailyGoalDao on top of the RoomDatabase given to the constructor, which every query
 * and write in the class uses for its connections.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
public class DailyGoalDao_Impl(
  __db: RoomDatabase,
) : DailyGoalDao {
  /**
   * The database that performSuspending and createFlow take connections from. It is assigned in
   * init before any adapter or query can run.
   */
  private val __db: RoomDatabase

  /**
   * Adapter used only by insertAll to write whole lists of goals in one call.
   */
  private val __insertAdapterOfDailyGoal: EntityInsertAdapter<DailyGoal>

  /**
   * Adapter used only by insertGoal. Its SQL and binding match the list adapter, but insertGoal
   * calls insertAndReturnId on it so the caller gets the row id back.
   */
  private val __insertAdapterOfDailyGoalReturningId: EntityInsertAdapter<DailyGoal>

  /**
   * Adapter used by insertCompletion. It writes one completion row and returns its id.
   */
  private val __insertAdapterOfDailyGoalCompletion: EntityInsertAdapter<DailyGoalCompletion>
  init {
    this.__db = __db
    this.__insertAdapterOfDailyGoal = object : EntityInsertAdapter<DailyGoal>() {
      // OR IGNORE skips a row that conflicts with an existing key or constraint instead of
      // replacing it, so inserting the same goal twice leaves the stored row and its edits as they
      // were. nullif turns an id of 0 into NULL, which leaves the key for the table to assign.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `daily_goals` (`id`,`title`,`description`,`type`,`targetValue`,`isCustom`,`createdByUser`,`syncId`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DailyGoal) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.type)
        statement.bindDouble(5, entity.targetValue)
        // Booleans are stored as integers: true binds 1 and false binds 0. The readers below turn
        // any nonzero value back into true.
        val _tmp: Int = if (entity.isCustom) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.createdByUser) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindText(8, entity.syncId)
        // The bind positions 1 to 9 must follow the column order in createQuery; reordering one
        // without the other would write values into the wrong columns.
        statement.bindLong(9, entity.updatedAt)
      }
    }
    // Same SQL and binding as the list adapter. Any change to the goal columns has to be made in
    // both adapters and in every reader below.
    this.__insertAdapterOfDailyGoalReturningId = object : EntityInsertAdapter<DailyGoal>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `daily_goals` (`id`,`title`,`description`,`type`,`targetValue`,`isCustom`,`createdByUser`,`syncId`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DailyGoal) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.type)
        statement.bindDouble(5, entity.targetValue)
        val _tmp: Int = if (entity.isCustom) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.createdByUser) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindText(8, entity.syncId)
        statement.bindLong(9, entity.updatedAt)
      }
    }
    this.__insertAdapterOfDailyGoalCompletion = object : EntityInsertAdapter<DailyGoalCompletion>() {
      // The same nullif and OR IGNORE rules apply as for goals. A completion with id 0 gets a key
      // from the table, and a conflicting completion is skipped.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `daily_goal_completions` (`id`,`goalId`,`date`,`completedAt`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DailyGoalCompletion) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.goalId)
        statement.bindLong(3, entity.date)
        statement.bindLong(4, entity.completedAt)
      }
    }
  }

  /**
   * Inserts all goals inside one write transaction, so the list is written as a unit. Goals that
   * conflict with existing rows are skipped by OR IGNORE rather than failing the call.
   */
  public override suspend fun insertAll(goals: List<DailyGoal>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDailyGoal.insert(_connection, goals)
  }

  /**
   * Inserts one goal in a write transaction and returns the id that insertAndReturnId reports for
   * it.
   */
  public override suspend fun insertGoal(goal: DailyGoal): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDailyGoalReturningId.insertAndReturnId(_connection, goal)
    _result
  }

  /**
   * Inserts one completion in a write transaction and returns the id that insertAndReturnId
   * reports for it.
   */
  public override suspend fun insertCompletion(completion: DailyGoalCompletion): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDailyGoalCompletion.insertAndReturnId(_connection, completion)
    _result
  }

  public override fun observeAllGoals(): Flow<List<DailyGoal>> {
    // Fixed goals (isCustom 0) come before custom ones (isCustom 1), and each group is sorted by
    // id. For example, rows (id 5, fixed), (id 2, custom) and (id 3, fixed) emit in the order 3,
    // 5, 2.
    val _sql: String = "SELECT * FROM daily_goals ORDER BY isCustom ASC, id ASC"
    // The flow watches only daily_goals. A change to that table re-runs the query and emits a new
    // full list, while completion changes do not trigger an emission.
    return createFlow(__db, false, arrayOf("daily_goals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTargetValue: Int = getColumnIndexOrThrow(_stmt, "targetValue")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedByUser: Int = getColumnIndexOrThrow(_stmt, "createdByUser")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DailyGoal> = mutableListOf()
        // step() advances one row per call and returns false when the rows run out. An empty table
        // therefore yields an empty list, not null.
        while (_stmt.step()) {
          val _item: DailyGoal
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTargetValue: Double
          _tmpTargetValue = _stmt.getDouble(_columnIndexOfTargetValue)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          // Any nonzero stored value reads as true; for example a stored 2 maps to isCustom =
          // true.
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedByUser: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedByUser).toInt()
          _tmpCreatedByUser = _tmp_1 != 0
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = DailyGoal(_tmpId,_tmpTitle,_tmpDescription,_tmpType,_tmpTargetValue,_tmpIsCustom,_tmpCreatedByUser,_tmpSyncId,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getGoal(id: Long): DailyGoal? {
    // Matches on id, so at most the first matching row is mapped, and the method returns null when
    // no goal has that id.
    val _sql: String = "SELECT * FROM daily_goals WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTargetValue: Int = getColumnIndexOrThrow(_stmt, "targetValue")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedByUser: Int = getColumnIndexOrThrow(_stmt, "createdByUser")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: DailyGoal?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTargetValue: Double
          _tmpTargetValue = _stmt.getDouble(_columnIndexOfTargetValue)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedByUser: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedByUser).toInt()
          _tmpCreatedByUser = _tmp_1 != 0
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = DailyGoal(_tmpId,_tmpTitle,_tmpDescription,_tmpType,_tmpTargetValue,_tmpIsCustom,_tmpCreatedByUser,_tmpSyncId,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFixedGoals(): List<DailyGoal> {
    // Returns only the fixed goals (isCustom 0), in whatever order SQLite returns them, because
    // the query has no ORDER BY.
    val _sql: String = "SELECT * FROM daily_goals WHERE isCustom = 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTargetValue: Int = getColumnIndexOrThrow(_stmt, "targetValue")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedByUser: Int = getColumnIndexOrThrow(_stmt, "createdByUser")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DailyGoal> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailyGoal
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTargetValue: Double
          _tmpTargetValue = _stmt.getDouble(_columnIndexOfTargetValue)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedByUser: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedByUser).toInt()
          _tmpCreatedByUser = _tmp_1 != 0
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = DailyGoal(_tmpId,_tmpTitle,_tmpDescription,_tmpType,_tmpTargetValue,_tmpIsCustom,_tmpCreatedByUser,_tmpSyncId,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getMeasurableCustomGoals(): List<DailyGoal> {
    // Returns custom goals whose type is anything other than the literal 'custom'. For example, a
    // custom goal of type 'steps' is included, while a custom goal of type 'custom' is not.
    val _sql: String = "SELECT * FROM daily_goals WHERE isCustom = 1 AND type != 'custom'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTargetValue: Int = getColumnIndexOrThrow(_stmt, "targetValue")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedByUser: Int = getColumnIndexOrThrow(_stmt, "createdByUser")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DailyGoal> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailyGoal
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTargetValue: Double
          _tmpTargetValue = _stmt.getDouble(_columnIndexOfTargetValue)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedByUser: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedByUser).toInt()
          _tmpCreatedByUser = _tmp_1 != 0
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = DailyGoal(_tmpId,_tmpTitle,_tmpDescription,_tmpType,_tmpTargetValue,_tmpIsCustom,_tmpCreatedByUser,_tmpSyncId,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCompletionEventsSince(since: Long): Flow<List<GoalCompletionEvent>> {
    // The inner join drops completions whose goal row no longer exists. The filter `completedAt >=
    // ?` includes events exactly at `since`, and events are listed newest first.
    val _sql: String = """
        |
        |        SELECT dgc.goalId AS goalId, dgc.completedAt AS completedAt, dg.title AS title, dg.isCustom AS isCustom
        |        FROM daily_goal_completions dgc
        |        INNER JOIN daily_goals dg ON dg.id = dgc.goalId
        |        WHERE dgc.completedAt >= ?
        |        ORDER BY dgc.completedAt DESC
        |        
        """.trimMargin()
    // Watches both tables, so a new completion or a change to a goal's title or isCustom re-emits
    // the list.
    return createFlow(__db, false, arrayOf("daily_goal_completions", "daily_goals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        // Columns are read by fixed position instead of by name. These indexes must stay in step
        // with the order of the SELECT list: goalId, completedAt, title, isCustom.
        val _columnIndexOfGoalId: Int = 0
        val _columnIndexOfCompletedAt: Int = 1
        val _columnIndexOfTitle: Int = 2
        val _columnIndexOfIsCustom: Int = 3
        val _result: MutableList<GoalCompletionEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: GoalCompletionEvent
          val _tmpGoalId: Long
          _tmpGoalId = _stmt.getLong(_columnIndexOfGoalId)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          _item = GoalCompletionEvent(_tmpGoalId,_tmpCompletedAt,_tmpTitle,_tmpIsCustom)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeCompletionsForDate(date: Long): Flow<List<DailyGoalCompletion>> {
    // Matches date exactly, so the caller must pass the same day value that was stored with the
    // completion. The flow re-emits on any change to daily_goal_completions.
    val _sql: String = "SELECT * FROM daily_goal_completions WHERE date = ?"
    return createFlow(__db, false, arrayOf("daily_goal_completions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, date)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfGoalId: Int = getColumnIndexOrThrow(_stmt, "goalId")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<DailyGoalCompletion> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailyGoalCompletion
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpGoalId: Long
          _tmpGoalId = _stmt.getLong(_columnIndexOfGoalId)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          _item = DailyGoalCompletion(_tmpId,_tmpGoalId,_tmpDate,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFixedCompletedTypesForDate(date: Long): List<String> {
    // Joins each completion on that date to its goal and keeps only fixed goals. One row comes
    // back per matching completion, so a type can appear more than once if several completions
    // match.
    val _sql: String = """
        |
        |        SELECT dg.type FROM daily_goal_completions dgc
        |        INNER JOIN daily_goals dg ON dg.id = dgc.goalId
        |        WHERE dgc.date = ? AND dg.isCustom = 0
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, date)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // The query selects a single column, so index 0 is the goal type.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun completedOtherFixedGoals(date: Long): List<DailyGoal> {
    // Returns the full fixed goals completed on the given date, leaving out those of type 'steps'.
    // A goal completed twice on that date appears twice.
    val _sql: String = """
        |
        |        SELECT dg.* FROM daily_goal_completions dgc
        |        INNER JOIN daily_goals dg ON dg.id = dgc.goalId
        |        WHERE dgc.date = ? AND dg.isCustom = 0 AND dg.type != 'steps'
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, date)
        // Columns are looked up by name here because `dg.*` does not fix their positions in the
        // query text.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTargetValue: Int = getColumnIndexOrThrow(_stmt, "targetValue")
        val _columnIndexOfIsCustom: Int = getColumnIndexOrThrow(_stmt, "isCustom")
        val _columnIndexOfCreatedByUser: Int = getColumnIndexOrThrow(_stmt, "createdByUser")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DailyGoal> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailyGoal
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpTargetValue: Double
          _tmpTargetValue = _stmt.getDouble(_columnIndexOfTargetValue)
          val _tmpIsCustom: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCustom).toInt()
          _tmpIsCustom = _tmp != 0
          val _tmpCreatedByUser: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCreatedByUser).toInt()
          _tmpCreatedByUser = _tmp_1 != 0
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = DailyGoal(_tmpId,_tmpTitle,_tmpDescription,_tmpType,_tmpTargetValue,_tmpIsCustom,_tmpCreatedByUser,_tmpSyncId,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun completionDays(): List<Long> {
    // Gives each date that has at least one completion once, in ascending order. For example,
    // completions on days 3, 1 and 3 yield [1, 3].
    val _sql: String = "SELECT DISTINCT date FROM daily_goal_completions ORDER BY date"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the target of any goal, fixed or custom, in a write transaction. An unknown id changes no
   * rows and raises no error.
   */
  public override suspend fun updateTarget(goalId: Long, target: Double): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE daily_goals SET targetValue = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindDouble(_argIndex, target)
      _argIndex = 2
      _stmt.bindLong(_argIndex, goalId)
      // The one step() runs the UPDATE, and use closes the statement afterwards, even on failure.
      _stmt.step()
    }
  }

  /**
   * Updates the title, description and target only when the row is custom. Passing the id of a
   * fixed goal leaves it unchanged and raises no error.
   */
  public override suspend fun updateCustomGoal(
    goalId: Long,
    title: String,
    description: String,
    target: Double,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE daily_goals SET title = ?, description = ?, targetValue = ? WHERE id = ? AND isCustom = 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, title)
      _argIndex = 2
      _stmt.bindText(_argIndex, description)
      _argIndex = 3
      _stmt.bindDouble(_argIndex, target)
      _argIndex = 4
      _stmt.bindLong(_argIndex, goalId)
      _stmt.step()
    }
  }

  /**
   * Deletes the goal only if it is custom. Fixed goals cannot be removed through this method, and
   * an unknown id is a silent no-op.
   */
  public override suspend fun deleteCustomGoal(goalId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM daily_goals WHERE id = ? AND isCustom = 1"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, goalId)
      _stmt.step()
    }
  }

  /**
   * Removes every completion of the goal on that date, not just one. This is the undo for any
   * completion inserted with the same goalId and date.
   */
  public override suspend fun deleteCompletion(goalId: Long, date: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM daily_goal_completions WHERE goalId = ? AND date = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, goalId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, date)
      _stmt.step()
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps to a Long, Double, String or Boolean without
     * a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
