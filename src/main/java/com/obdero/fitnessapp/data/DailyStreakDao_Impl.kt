/*
 * Stores and reads one daily-streak row in the daily_streak table through Room, using the row
 * whose id is 0. upsert binds a DailyStreak into an INSERT OR REPLACE, so an existing row with the
 * same key is overwritten instead of causing a failure. get reads that row once, and observe runs
 * the same query as a Flow that runs again whenever daily_streak changes. Both readers find
 * columns by name, turn NULL day columns into null and turn integer flags back into booleans,
 * which undoes how the bind step encoded them.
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

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:unused-alias")
public class DailyStreakDao_Impl(
  __db: RoomDatabase,
) : DailyStreakDao {
  /**
   * Database that the insert adapter, get and observe all run against.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every upsert call.
   */
  private val __insertAdapterOfDailyStreak: EntityInsertAdapter<DailyStreak>

  init {
    this.__db = __db
    this.__insertAdapterOfDailyStreak = object : EntityInsertAdapter<DailyStreak>() {
      // Each placeholder's position follows this column list, so bind must use index 1 for id, 14
      // for updatedAt, and so on; reordering one without the other writes values into the wrong
      // columns.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `daily_streak` (`id`,`currentStreak`,`longestStreak`,`lastQualifyingDate`,`base`,`saversLeft`,`daysTowardNextSaver`,`lastEvaluatedDay`,`lastSavedDay`,`lastSavedStreak`,`saverNoticeSeen`,`lastSaverEarnedDay`,`saverEarnedNoticeSeen`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // SQLite bind indices start at 1; Int fields are widened to Long because the statement binds
      // integers as 64-bit values.
      protected override fun bind(statement: SQLiteStatement, entity: DailyStreak) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindLong(2, entity.currentStreak.toLong())
        statement.bindLong(3, entity.longestStreak.toLong())
        // A null day is written as SQL NULL rather than a number, so the readers' isNull checks
        // can bring back null instead of a real day value.
        val _tmpLastQualifyingDate: Long? = entity.lastQualifyingDate
        if (_tmpLastQualifyingDate == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpLastQualifyingDate)
        }
        statement.bindLong(5, entity.base.toLong())
        statement.bindLong(6, entity.saversLeft.toLong())
        statement.bindLong(7, entity.daysTowardNextSaver.toLong())
        val _tmpLastEvaluatedDay: Long? = entity.lastEvaluatedDay
        if (_tmpLastEvaluatedDay == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpLastEvaluatedDay)
        }
        val _tmpLastSavedDay: Long? = entity.lastSavedDay
        if (_tmpLastSavedDay == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpLastSavedDay)
        }
        statement.bindLong(10, entity.lastSavedStreak.toLong())
        // The flag is stored as integer 1 or 0; the readers treat any non-zero value as true.
        val _tmp: Int = if (entity.saverNoticeSeen) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmpLastSaverEarnedDay: Long? = entity.lastSaverEarnedDay
        if (_tmpLastSaverEarnedDay == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpLastSaverEarnedDay)
        }
        val _tmp_1: Int = if (entity.saverEarnedNoticeSeen) 1 else 0
        statement.bindLong(13, _tmp_1.toLong())
        // updatedAt is non-null, so it is bound without a null check.
        statement.bindLong(14, entity.updatedAt)
      }
    }
  }

  /**
   * The flags mark the work as a write (not read-only) that runs inside a transaction.
   */
  public override suspend fun upsert(streak: DailyStreak): Unit = performSuspending(__db, false, true) _connection@ { _connection ->
    __insertAdapterOfDailyStreak.insert(_connection, streak)
  }

  /**
   * Reads the row once without a transaction and returns null when no row with id 0 exists.
   */
  public override suspend fun get(): DailyStreak? {
    // Only id 0 is queried, so a streak upserted with any other id is never returned by get or
    // observe.
    val _sql: String = "SELECT * FROM daily_streak WHERE id = 0"
    return performSuspending(__db, true, false) _connection@ { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name before stepping; a missing column, such as after
        // a schema mismatch, throws instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCurrentStreak: Int = getColumnIndexOrThrow(_stmt, "currentStreak")
        val _columnIndexOfLongestStreak: Int = getColumnIndexOrThrow(_stmt, "longestStreak")
        val _columnIndexOfLastQualifyingDate: Int = getColumnIndexOrThrow(_stmt, "lastQualifyingDate")
        val _columnIndexOfBase: Int = getColumnIndexOrThrow(_stmt, "base")
        val _columnIndexOfSaversLeft: Int = getColumnIndexOrThrow(_stmt, "saversLeft")
        val _columnIndexOfDaysTowardNextSaver: Int = getColumnIndexOrThrow(_stmt, "daysTowardNextSaver")
        val _columnIndexOfLastEvaluatedDay: Int = getColumnIndexOrThrow(_stmt, "lastEvaluatedDay")
        val _columnIndexOfLastSavedDay: Int = getColumnIndexOrThrow(_stmt, "lastSavedDay")
        val _columnIndexOfLastSavedStreak: Int = getColumnIndexOrThrow(_stmt, "lastSavedStreak")
        val _columnIndexOfSaverNoticeSeen: Int = getColumnIndexOrThrow(_stmt, "saverNoticeSeen")
        val _columnIndexOfLastSaverEarnedDay: Int = getColumnIndexOrThrow(_stmt, "lastSaverEarnedDay")
        val _columnIndexOfSaverEarnedNoticeSeen: Int = getColumnIndexOrThrow(_stmt, "saverEarnedNoticeSeen")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: DailyStreak?
        if (_stmt.step()) {
          val _tmpId: Int
          // toInt keeps only the low 32 bits, so a stored value outside the Int range would not
          // come back unchanged.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpCurrentStreak: Int
          _tmpCurrentStreak = _stmt.getLong(_columnIndexOfCurrentStreak).toInt()
          val _tmpLongestStreak: Int
          _tmpLongestStreak = _stmt.getLong(_columnIndexOfLongestStreak).toInt()
          val _tmpLastQualifyingDate: Long?
          if (_stmt.isNull(_columnIndexOfLastQualifyingDate)) {
            _tmpLastQualifyingDate = null
          } else {
            _tmpLastQualifyingDate = _stmt.getLong(_columnIndexOfLastQualifyingDate)
          }
          val _tmpBase: Int
          _tmpBase = _stmt.getLong(_columnIndexOfBase).toInt()
          val _tmpSaversLeft: Int
          _tmpSaversLeft = _stmt.getLong(_columnIndexOfSaversLeft).toInt()
          val _tmpDaysTowardNextSaver: Int
          _tmpDaysTowardNextSaver = _stmt.getLong(_columnIndexOfDaysTowardNextSaver).toInt()
          val _tmpLastEvaluatedDay: Long?
          if (_stmt.isNull(_columnIndexOfLastEvaluatedDay)) {
            _tmpLastEvaluatedDay = null
          } else {
            _tmpLastEvaluatedDay = _stmt.getLong(_columnIndexOfLastEvaluatedDay)
          }
          val _tmpLastSavedDay: Long?
          if (_stmt.isNull(_columnIndexOfLastSavedDay)) {
            _tmpLastSavedDay = null
          } else {
            _tmpLastSavedDay = _stmt.getLong(_columnIndexOfLastSavedDay)
          }
          val _tmpLastSavedStreak: Int
          _tmpLastSavedStreak = _stmt.getLong(_columnIndexOfLastSavedStreak).toInt()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSaverNoticeSeen).toInt()
          val _tmpSaverNoticeSeen: Boolean
          // A stored 1 gives true and 0 gives false; any other non-zero value also gives true.
          _tmpSaverNoticeSeen = _tmp != 0
          val _tmpLastSaverEarnedDay: Long?
          if (_stmt.isNull(_columnIndexOfLastSaverEarnedDay)) {
            _tmpLastSaverEarnedDay = null
          } else {
            _tmpLastSaverEarnedDay = _stmt.getLong(_columnIndexOfLastSaverEarnedDay)
          }
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSaverEarnedNoticeSeen).toInt()
          val _tmpSaverEarnedNoticeSeen: Boolean
          _tmpSaverEarnedNoticeSeen = _tmp_1 != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional and must follow the order of DailyStreak's constructor
          // parameters, not the column order.
          _result = DailyStreak(_tmpId,_tmpCurrentStreak,_tmpLongestStreak,_tmpLastQualifyingDate,_tmpBase,_tmpSaversLeft,_tmpDaysTowardNextSaver,_tmpLastEvaluatedDay,_tmpLastSavedDay,_tmpLastSavedStreak,_tmpSaverNoticeSeen,_tmpLastSaverEarnedDay,_tmpSaverEarnedNoticeSeen,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@_connection _result
      } finally {
        // Closed in finally so the statement is released even if a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  /**
   * The Flow emits once when collected and then queries again each time daily_streak is
   * invalidated, emitting null while no row with id 0 exists; it does not run in a transaction.
   */
  public override fun observe(): Flow<DailyStreak?> {
    val _sql: String = "SELECT * FROM daily_streak WHERE id = 0"
    return createFlow(__db, false, arrayOf("daily_streak")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // This mapping repeats get's mapping, so a change to a column or field has to be made in
        // both places.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCurrentStreak: Int = getColumnIndexOrThrow(_stmt, "currentStreak")
        val _columnIndexOfLongestStreak: Int = getColumnIndexOrThrow(_stmt, "longestStreak")
        val _columnIndexOfLastQualifyingDate: Int = getColumnIndexOrThrow(_stmt, "lastQualifyingDate")
        val _columnIndexOfBase: Int = getColumnIndexOrThrow(_stmt, "base")
        val _columnIndexOfSaversLeft: Int = getColumnIndexOrThrow(_stmt, "saversLeft")
        val _columnIndexOfDaysTowardNextSaver: Int = getColumnIndexOrThrow(_stmt, "daysTowardNextSaver")
        val _columnIndexOfLastEvaluatedDay: Int = getColumnIndexOrThrow(_stmt, "lastEvaluatedDay")
        val _columnIndexOfLastSavedDay: Int = getColumnIndexOrThrow(_stmt, "lastSavedDay")
        val _columnIndexOfLastSavedStreak: Int = getColumnIndexOrThrow(_stmt, "lastSavedStreak")
        val _columnIndexOfSaverNoticeSeen: Int = getColumnIndexOrThrow(_stmt, "saverNoticeSeen")
        val _columnIndexOfLastSaverEarnedDay: Int = getColumnIndexOrThrow(_stmt, "lastSaverEarnedDay")
        val _columnIndexOfSaverEarnedNoticeSeen: Int = getColumnIndexOrThrow(_stmt, "saverEarnedNoticeSeen")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: DailyStreak?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpCurrentStreak: Int
          _tmpCurrentStreak = _stmt.getLong(_columnIndexOfCurrentStreak).toInt()
          val _tmpLongestStreak: Int
          _tmpLongestStreak = _stmt.getLong(_columnIndexOfLongestStreak).toInt()
          val _tmpLastQualifyingDate: Long?
          if (_stmt.isNull(_columnIndexOfLastQualifyingDate)) {
            _tmpLastQualifyingDate = null
          } else {
            _tmpLastQualifyingDate = _stmt.getLong(_columnIndexOfLastQualifyingDate)
          }
          val _tmpBase: Int
          _tmpBase = _stmt.getLong(_columnIndexOfBase).toInt()
          val _tmpSaversLeft: Int
          _tmpSaversLeft = _stmt.getLong(_columnIndexOfSaversLeft).toInt()
          val _tmpDaysTowardNextSaver: Int
          _tmpDaysTowardNextSaver = _stmt.getLong(_columnIndexOfDaysTowardNextSaver).toInt()
          val _tmpLastEvaluatedDay: Long?
          if (_stmt.isNull(_columnIndexOfLastEvaluatedDay)) {
            _tmpLastEvaluatedDay = null
          } else {
            _tmpLastEvaluatedDay = _stmt.getLong(_columnIndexOfLastEvaluatedDay)
          }
          val _tmpLastSavedDay: Long?
          if (_stmt.isNull(_columnIndexOfLastSavedDay)) {
            _tmpLastSavedDay = null
          } else {
            _tmpLastSavedDay = _stmt.getLong(_columnIndexOfLastSavedDay)
          }
          val _tmpLastSavedStreak: Int
          _tmpLastSavedStreak = _stmt.getLong(_columnIndexOfLastSavedStreak).toInt()
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSaverNoticeSeen).toInt()
          val _tmpSaverNoticeSeen: Boolean
          _tmpSaverNoticeSeen = _tmp != 0
          val _tmpLastSaverEarnedDay: Long?
          if (_stmt.isNull(_columnIndexOfLastSaverEarnedDay)) {
            _tmpLastSaverEarnedDay = null
          } else {
            _tmpLastSaverEarnedDay = _stmt.getLong(_columnIndexOfLastSaverEarnedDay)
          }
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSaverEarnedNoticeSeen).toInt()
          val _tmpSaverEarnedNoticeSeen: Boolean
          _tmpSaverEarnedNoticeSeen = _tmp_1 != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = DailyStreak(_tmpId,_tmpCurrentStreak,_tmpLongestStreak,_tmpLastQualifyingDate,_tmpBase,_tmpSaversLeft,_tmpDaysTowardNextSaver,_tmpLastEvaluatedDay,_tmpLastSavedDay,_tmpLastSavedStreak,_tmpSaverNoticeSeen,_tmpLastSaverEarnedDay,_tmpSaverEarnedNoticeSeen,_tmpUpdatedAt)
        } else {
          _result = null
        }
        // The label returns the mapped row from the createFlow block, so it becomes the next
        // emitted value.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * None are needed because every column maps to an Int, Long or Boolean.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
