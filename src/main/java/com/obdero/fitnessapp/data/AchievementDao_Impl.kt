/*
 * Implements AchievementDao against a RoomDatabase by preparing SQLite statements directly on a
 * connection. Inserts go through one shared insert adapter built in init; one-shot reads and
 * writes run inside performSuspending, while observeAll runs inside createFlow, which re-runs its
 * query when the achievements table changes. Each read maps rows into Achievement by looking up
 * column indices by name once, then stepping through the rows. The unlock and markSeen updates
 * return SQLite's changed-row count, so callers can tell a first unlock or first reveal (1) from a
 * repeat (0).
 */
package com.obdero.fitnessapp.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
class AchievementDao_Impl(
  __db: RoomDatabase,
) : AchievementDao {
  /**
   * The database every method runs its statements through; set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Reused by insertAll, so the INSERT text and binding logic are built once per instance rather
   * than once per call.
   */
  private val __insertAdapterOfAchievement: EntityInsertAdapter<Achievement>
  init {
    this.__db = __db
    // INSERT OR IGNORE skips any row whose id already exists, so re-inserting the same list leaves
    // earlier unlock times, seenAt stamps and edited text untouched.
    this.__insertAdapterOfAchievement = object : EntityInsertAdapter<Achievement>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `achievements` (`id`,`title`,`description`,`category`,`dateUnlocked`,`seenAt`) VALUES (?,?,?,?,?,?)"

      // Binds values in the same order as the column list above, using 1-based SQLite indices.
      protected override fun bind(statement: SQLiteStatement, entity: Achievement) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.category)
        val _tmpDateUnlocked: Long? = entity.dateUnlocked
        // A nullable column needs an explicit bindNull; a null dateUnlocked is what keeps the row
        // locked.
        if (_tmpDateUnlocked == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpDateUnlocked)
        }
        val _tmpSeenAt: Long? = entity.seenAt
        if (_tmpSeenAt == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpSeenAt)
        }
      }
    }
  }

  /**
   * The false/true flags ask for a writable connection inside a transaction, so a whole list is
   * inserted as one unit.
   */
  public override suspend fun insertAll(achievements: List<Achievement>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAchievement.insert(_connection, achievements)
  }

  public override fun observeAll(): Flow<List<Achievement>> {
    val _sql: String = "SELECT * FROM achievements ORDER BY id ASC"
    // Passing the achievements table name makes the flow re-query after any write to that table,
    // such as an unlock or markSeen, and emit a fresh list.
    return createFlow(__db, false, arrayOf("achievements")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name once per query; getColumnIndexOrThrow fails fast if a
        // column is missing instead of silently reading the wrong one.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDateUnlocked: Int = getColumnIndexOrThrow(_stmt, "dateUnlocked")
        val _columnIndexOfSeenAt: Int = getColumnIndexOrThrow(_stmt, "seenAt")
        val _result: MutableList<Achievement> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list rather
        // than null.
        while (_stmt.step()) {
          val _item: Achievement
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          // isNull is checked first because SQLite reads a NULL integer as 0 through getLong,
          // which would turn a locked achievement into one unlocked at epoch 0.
          val _tmpDateUnlocked: Long?
          if (_stmt.isNull(_columnIndexOfDateUnlocked)) {
            _tmpDateUnlocked = null
          } else {
            _tmpDateUnlocked = _stmt.getLong(_columnIndexOfDateUnlocked)
          }
          val _tmpSeenAt: Long?
          if (_stmt.isNull(_columnIndexOfSeenAt)) {
            _tmpSeenAt = null
          } else {
            _tmpSeenAt = _stmt.getLong(_columnIndexOfSeenAt)
          }
          _item = Achievement(_tmpId,_tmpTitle,_tmpDescription,_tmpCategory,_tmpDateUnlocked,_tmpSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs in finally so the statement is closed even when a column lookup or step throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun getAll(): List<Achievement> {
    val _sql: String = "SELECT * FROM achievements ORDER BY id ASC"
    // Read-only and outside a transaction, since a single SELECT needs neither.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDateUnlocked: Int = getColumnIndexOrThrow(_stmt, "dateUnlocked")
        val _columnIndexOfSeenAt: Int = getColumnIndexOrThrow(_stmt, "seenAt")
        val _result: MutableList<Achievement> = mutableListOf()
        while (_stmt.step()) {
          val _item: Achievement
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDateUnlocked: Long?
          if (_stmt.isNull(_columnIndexOfDateUnlocked)) {
            _tmpDateUnlocked = null
          } else {
            _tmpDateUnlocked = _stmt.getLong(_columnIndexOfDateUnlocked)
          }
          val _tmpSeenAt: Long?
          if (_stmt.isNull(_columnIndexOfSeenAt)) {
            _tmpSeenAt = null
          } else {
            _tmpSeenAt = _stmt.getLong(_columnIndexOfSeenAt)
          }
          _item = Achievement(_tmpId,_tmpTitle,_tmpDescription,_tmpCategory,_tmpDateUnlocked,_tmpSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getUnlockedIds(): List<Long> {
    val _sql: String = "SELECT id FROM achievements WHERE dateUnlocked IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          // Column 0 is the only column here, because the query selects just id.
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getOwed(): List<Achievement> {
    val _sql: String = "SELECT * FROM achievements WHERE dateUnlocked IS NOT NULL AND seenAt IS NULL ORDER BY dateUnlocked ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfDateUnlocked: Int = getColumnIndexOrThrow(_stmt, "dateUnlocked")
        val _columnIndexOfSeenAt: Int = getColumnIndexOrThrow(_stmt, "seenAt")
        val _result: MutableList<Achievement> = mutableListOf()
        while (_stmt.step()) {
          val _item: Achievement
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpDateUnlocked: Long?
          if (_stmt.isNull(_columnIndexOfDateUnlocked)) {
            _tmpDateUnlocked = null
          } else {
            _tmpDateUnlocked = _stmt.getLong(_columnIndexOfDateUnlocked)
          }
          // The WHERE clause keeps only rows whose seenAt IS NULL, so every owed item maps with
          // seenAt = null and a non-null dateUnlocked.
          val _tmpSeenAt: Long?
          if (_stmt.isNull(_columnIndexOfSeenAt)) {
            _tmpSeenAt = null
          } else {
            _tmpSeenAt = _stmt.getLong(_columnIndexOfSeenAt)
          }
          _item = Achievement(_tmpId,_tmpTitle,_tmpDescription,_tmpCategory,_tmpDateUnlocked,_tmpSeenAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateText(
    id: Long,
    title: String,
    description: String,
  ): Unit {
    val _sql: String = "UPDATE achievements SET title = ?, description = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex tracks the next 1-based placeholder; the order title, description, id matches
      // the order of the ? marks in the SQL.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindText(_argIndex, description)
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        // One step runs the UPDATE; an unknown id simply changes no rows, and this method reports
        // nothing back.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markSeen(id: Long, at: Long): Int {
    val _sql: String = "UPDATE achievements SET seenAt = ? WHERE id = ? AND dateUnlocked IS NOT NULL AND seenAt IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        // Read right after step on the same connection, so the count reflects this UPDATE: 1 when
        // the row was unlocked and unseen, and 0 when the id is unknown, still locked or already
        // seen.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun unlock(id: Long, dateUnlocked: Long): Int {
    val _sql: String = "UPDATE achievements SET dateUnlocked = ? WHERE id = ? AND dateUnlocked IS NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, dateUnlocked)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        // Example: the first unlock(7, t1) returns 1 and stores t1; a later unlock(7, t2) matches
        // no row because dateUnlocked is no longer NULL, so it returns 0 and t1 stays.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Lists no type converters; each Achievement field maps straight to an SQLite integer or text
     * column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
