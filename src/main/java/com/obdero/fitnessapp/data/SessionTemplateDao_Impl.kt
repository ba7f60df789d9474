/*
 * Stores and reads SessionTemplate rows in the session_templates table through a RoomDatabase.
 * Inserts go through one insert adapter built in init, which binds all twelve fields in the
 * table's column order. The reads rebuild the same twelve-field SessionTemplate from each row,
 * finding each column's index by name. observeAll returns a Flow that runs its query again
 * whenever Room reports a change to session_templates, while get, markUsed and delete each run
 * once inside performSuspending. Every prepared statement is closed in a finally block, so a throw
 * while binding or reading still releases it.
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

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class SessionTemplateDao_Impl(
  __db: RoomDatabase,
) : SessionTemplateDao {
  /**
   * The database that every query and the change tracking behind observeAll run against. It is set
   * once in init from the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every insert call. It holds both the INSERT OR REPLACE text
   * and the order in which fields are bound.
   */
  private val __insertAdapterOfSessionTemplate: EntityInsertAdapter<SessionTemplate>
  init {
    this.__db = __db
    this.__insertAdapterOfSessionTemplate = object : EntityInsertAdapter<SessionTemplate>() {
      // An id of 0 is bound as NULL, so SQLite picks the row id. Any other id is inserted as
      // given. If that clashes with an existing row, OR REPLACE removes that row and inserts this
      // one in its place.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `session_templates` (`id`,`name`,`type`,`notes`,`durationSec`,`distanceMeters`,`steps`,`exercises`,`createdAt`,`lastUsedAt`,`syncId`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Binding indices 1 to 12 must match the column list in createQuery one for one. Index 1
      // feeds nullif(?, 0), which is where an id of 0 becomes NULL. durationSec and steps are Int
      // fields, so they are widened with toLong, because integers are bound only as Long here.
      protected override fun bind(statement: SQLiteStatement, entity: SessionTemplate) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.notes)
        statement.bindLong(5, entity.durationSec.toLong())
        statement.bindDouble(6, entity.distanceMeters)
        statement.bindLong(7, entity.steps.toLong())
        statement.bindText(8, entity.exercises)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.lastUsedAt)
        statement.bindText(11, entity.syncId)
        statement.bindLong(12, entity.updatedAt)
      }
    }
  }

  /**
   * Runs the adapter on a write connection inside a transaction and returns the row id of the row
   * written. For a template with id 0 this is the id SQLite chose. For any other id it is that id,
   * whether the row was new or replaced an existing one.
   */
  public override suspend fun insert(template: SessionTemplate): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSessionTemplate.insertAndReturnId(_connection, template)
    _result
  }

  /**
   * Each time Room invalidates session_templates the query runs again, so an insert, markUsed or
   * delete through this DAO makes the Flow emit a fresh list. Rows are ordered by lastUsedAt,
   * newest first. The query sets no tiebreak, so templates with equal lastUsedAt come in whatever
   * order SQLite returns them.
   */
  public override fun observeAll(): Flow<List<SessionTemplate>> {
    val _sql: String = "SELECT * FROM session_templates ORDER BY lastUsedAt DESC"
    return createFlow(__db, false, arrayOf("session_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once per run, before the loop. A change in SELECT * column
        // order therefore does not matter, and a column that is missing throws instead of being
        // read into the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfExercises: Int = getColumnIndexOrThrow(_stmt, "exercises")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<SessionTemplate> = mutableListOf()
        // step returns false after the last row, so an empty table gives an empty list, not null.
        while (_stmt.step()) {
          val _item: SessionTemplate
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpDurationSec: Int
          // Read back as a 64-bit integer and narrowed with toInt, the reverse of the toLong in
          // bind.
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpExercises: String
          _tmpExercises = _stmt.getText(_columnIndexOfExercises)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional and follow the same field order as bind in the insert
          // adapter.
          _item = SessionTemplate(_tmpId,_tmpName,_tmpType,_tmpNotes,_tmpDurationSec,_tmpDistanceMeters,_tmpSteps,_tmpExercises,_tmpCreatedAt,_tmpLastUsedAt,_tmpSyncId,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs read-only and outside a transaction. It reads at most the first matching row, because OR
   * REPLACE on insert means there is only one row per id.
   */
  public override suspend fun get(id: Long): SessionTemplate? {
    val _sql: String = "SELECT * FROM session_templates WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The only placeholder is the id in the WHERE clause.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfExercises: Int = getColumnIndexOrThrow(_stmt, "exercises")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastUsedAt: Int = getColumnIndexOrThrow(_stmt, "lastUsedAt")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: SessionTemplate?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpDurationSec: Int
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpExercises: String
          _tmpExercises = _stmt.getText(_columnIndexOfExercises)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastUsedAt: Long
          _tmpLastUsedAt = _stmt.getLong(_columnIndexOfLastUsedAt)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = SessionTemplate(_tmpId,_tmpName,_tmpType,_tmpNotes,_tmpDurationSec,_tmpDistanceMeters,_tmpSteps,_tmpExercises,_tmpCreatedAt,_tmpLastUsedAt,_tmpSyncId,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets lastUsedAt for one id. Placeholder 1 is the timestamp and placeholder 2 is the id, the
   * same order as in the SQL. An unknown id updates no rows and does not throw. With an observeAll
   * collector active, markUsed(7, 1000) while every other template has lastUsedAt 500 makes the
   * next emission list row 7 first.
   */
  public override suspend fun markUsed(id: Long, timestamp: Long) {
    val _sql: String = "UPDATE session_templates SET lastUsedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // A single step runs the UPDATE. Its Boolean result is not used, since an UPDATE returns
        // no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this id. An id with no row changes nothing and does not throw, and
   * get(id) afterwards returns null.
   */
  public override suspend fun delete(id: Long) {
    val _sql: String = "DELETE FROM session_templates WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps straight to a Long, Int, Double or String field.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
