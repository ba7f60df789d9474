/*
 * Reads and writes per-day step data through a RoomDatabase: upsert stores one DailyStepsEntity
 * row per date, latest fetches the newest row, and three queries report a day's step total
 * combined with rows from remote_day_steps. Each date crosses the database boundary as a long made
 * by the shared LocalDateConverter, both when binding parameters and when rebuilding LocalDate
 * values. The suspend methods run one statement per call and close it in a finally block. The Flow
 * methods rerun their query whenever daily_steps or remote_day_steps changes. The combined queries
 * keep the largest single-phone total for a date rather than adding phones together.
 */
package com.obdero.fitnessapp.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "CanBeVal",
    "CascadeIf", "FunctionName", "LocalVariableName",
    "RedundantVisibilityModifier", "UNUSED_VARIABLE")
public class DailyStepsDao_Impl(
  __db: RoomDatabase,
) : DailyStepsDao {
  private val __db: RoomDatabase

  /**
   * Tries an INSERT first and, if that conflicts on the primary key, runs the UPDATE adapter
   * instead, so each date keeps exactly one row that is overwritten in place.
   */
  private val __upsertAdapterOfDailyStepsEntity: EntityUpsertAdapter<DailyStepsEntity>

  /**
   * One instance serves every bind and every read, so stored dates and query parameters always use
   * the same long encoding.
   */
  private val __localDateConverter: LocalDateConverter = LocalDateConverter()
  init {
    this.__db = __db
    this.__upsertAdapterOfDailyStepsEntity = EntityUpsertAdapter<DailyStepsEntity>(object :
        EntityInsertAdapter<DailyStepsEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `daily_steps` (`date`,`steps`,`baseline`,`lastRaw`,`carriedSteps`,`lastReadingAt`,`bootCount`,`lastEventNanos`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DailyStepsEntity) {
        val _tmp: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(1, _tmp)
        statement.bindLong(2, entity.steps)
        statement.bindLong(3, entity.baseline)
        statement.bindLong(4, entity.lastRaw)
        statement.bindLong(5, entity.carriedSteps)
        statement.bindLong(6, entity.lastReadingAt)
        // A null bootCount is bound as SQL NULL rather than 0, which lets latest give back null
        // instead of a real count of zero.
        val _tmpBootCount: Int? = entity.bootCount
        if (_tmpBootCount == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpBootCount.toLong())
        }
        statement.bindLong(8, entity.lastEventNanos)
      }
    }, object : EntityDeleteOrUpdateAdapter<DailyStepsEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `daily_steps` SET `date` = ?,`steps` = ?,`baseline` = ?,`lastRaw` = ?,`carriedSteps` = ?,`lastReadingAt` = ?,`bootCount` = ?,`lastEventNanos` = ? WHERE `date` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DailyStepsEntity) {
        val _tmp: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(1, _tmp)
        statement.bindLong(2, entity.steps)
        statement.bindLong(3, entity.baseline)
        statement.bindLong(4, entity.lastRaw)
        statement.bindLong(5, entity.carriedSteps)
        statement.bindLong(6, entity.lastReadingAt)
        val _tmpBootCount: Int? = entity.bootCount
        if (_tmpBootCount == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpBootCount.toLong())
        }
        statement.bindLong(8, entity.lastEventNanos)
        // The date is bound a second time at parameter 9 for the WHERE clause. The SET rewrites
        // the key to the same value, so the row is found and kept under its own date.
        val _tmp_1: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(9, _tmp_1)
      }
    })
  }

  public override suspend fun upsert(day: DailyStepsEntity) {
    // The arguments mark this as a writable call inside a transaction, so a failed insert and its
    // fallback update happen as one unit.
    return performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfDailyStepsEntity.upsert(_connection, day)
    }
  }

  public override suspend fun latest(): DailyStepsEntity? {
    // Sorting uses the stored long for date, and LIMIT 1 returns at most one row. An empty table
    // gives no row, and the method returns null.
    val _sql: String = "SELECT * FROM daily_steps ORDER BY date DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because the query uses SELECT *. If the table lacks a
        // named column, this call throws.
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfBaseline: Int = getColumnIndexOrThrow(_stmt, "baseline")
        val _columnIndexOfLastRaw: Int = getColumnIndexOrThrow(_stmt, "lastRaw")
        val _columnIndexOfCarriedSteps: Int = getColumnIndexOrThrow(_stmt, "carriedSteps")
        val _columnIndexOfLastReadingAt: Int = getColumnIndexOrThrow(_stmt, "lastReadingAt")
        val _columnIndexOfBootCount: Int = getColumnIndexOrThrow(_stmt, "bootCount")
        val _columnIndexOfLastEventNanos: Int = getColumnIndexOrThrow(_stmt, "lastEventNanos")
        val _result: DailyStepsEntity?
        if (_stmt.step()) {
          val _tmp: Long = _stmt.getLong(_columnIndexOfDate)
          val _tmpDate: LocalDate = __localDateConverter.fromEpochDay(_tmp)
          val _tmpSteps: Long
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps)
          val _tmpBaseline: Long
          _tmpBaseline = _stmt.getLong(_columnIndexOfBaseline)
          val _tmpLastRaw: Long
          _tmpLastRaw = _stmt.getLong(_columnIndexOfLastRaw)
          val _tmpCarriedSteps: Long
          _tmpCarriedSteps = _stmt.getLong(_columnIndexOfCarriedSteps)
          val _tmpLastReadingAt: Long
          _tmpLastReadingAt = _stmt.getLong(_columnIndexOfLastReadingAt)
          val _tmpBootCount: Int?
          if (_stmt.isNull(_columnIndexOfBootCount)) {
            _tmpBootCount = null
          } else {
            // The column is read as a long and narrowed to Int to match the entity field.
            _tmpBootCount = _stmt.getLong(_columnIndexOfBootCount).toInt()
          }
          val _tmpLastEventNanos: Long
          _tmpLastEventNanos = _stmt.getLong(_columnIndexOfLastEventNanos)
          _result = DailyStepsEntity(
              date = _tmpDate,
              steps = _tmpSteps,
              baseline = _tmpBaseline,
              lastRaw = _tmpLastRaw,
              carriedSteps = _tmpCarriedSteps,
              lastReadingAt = _tmpLastReadingAt,
              bootCount = _tmpBootCount,
              lastEventNanos = _tmpLastEventNanos,
          )
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSteps(date: LocalDate): Flow<Long?> {
    // The innermost union tags local rows as 'this-phone' and tags remote rows by phoneId, or by
    // 'device:' plus deviceId when phoneId is null. Steps are then summed per date and phone, and
    // MAX picks the largest phone. Example: local 4000 plus remote phone P with rows of 3000 and
    // 2500 gives P 5500, so 5500 is returned, not 9500.
    val _sql: String =
        "SELECT MAX(steps) FROM (SELECT date, SUM(steps) AS steps FROM (SELECT date, steps, 'this-phone' AS phone FROM daily_steps UNION ALL SELECT date, steps, COALESCE(phoneId, 'device:' || deviceId) AS phone FROM remote_day_steps) GROUP BY date, phone) WHERE date = ?"
    // Both tables are listed so that changes to remote data also cause a new value to be emitted.
    return createFlow(__db, false, arrayOf("daily_steps", "remote_day_steps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(date)
        _stmt.bindLong(_argIndex, _tmp)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp_1: Long?
          if (_stmt.isNull(0)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(0)
          }
          _result = _tmp_1
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same merged query as observeSteps but reads it once, with a read-only connection and
   * no transaction.
   */
  public override suspend fun stepsOn(date: LocalDate): Long? {
    val _sql: String =
        "SELECT MAX(steps) FROM (SELECT date, SUM(steps) AS steps FROM (SELECT date, steps, 'this-phone' AS phone FROM daily_steps UNION ALL SELECT date, steps, COALESCE(phoneId, 'device:' || deviceId) AS phone FROM remote_day_steps) GROUP BY date, phone) WHERE date = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(date)
        _stmt.bindLong(_argIndex, _tmp)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp_1: Long?
          if (_stmt.isNull(0)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(0)
          }
          _result = _tmp_1
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeRange(from: LocalDate, to: LocalDate): Flow<List<DayStepsTotal>> {
    // BETWEEN includes both ends. One row comes back for each date that has data in either table,
    // so days with no rows are missing from the list rather than filled with zero. If from is
    // later than to, the list is empty.
    val _sql: String =
        "SELECT date, MAX(steps) AS steps FROM (SELECT date, SUM(steps) AS steps FROM (SELECT date, steps, 'this-phone' AS phone FROM daily_steps UNION ALL SELECT date, steps, COALESCE(phoneId, 'device:' || deviceId) AS phone FROM remote_day_steps) GROUP BY date, phone) WHERE date BETWEEN ? AND ? GROUP BY date ORDER BY date"
    return createFlow(__db, false, arrayOf("daily_steps", "remote_day_steps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(from)
        _stmt.bindLong(_argIndex, _tmp)
        _argIndex = 2
        val _tmp_1: Long = __localDateConverter.toEpochDay(to)
        _stmt.bindLong(_argIndex, _tmp_1)
        // These indices are fixed to match the order of the SELECT list, date first and then
        // steps.
        val _columnIndexOfDate: Int = 0
        val _columnIndexOfSteps: Int = 1
        val _result: MutableList<DayStepsTotal> = mutableListOf()
        while (_stmt.step()) {
          val _item: DayStepsTotal
          val _tmp_2: Long = _stmt.getLong(_columnIndexOfDate)
          val _tmpDate: LocalDate = __localDateConverter.fromEpochDay(_tmp_2)
          val _tmpSteps: Long
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps)
          _item = DayStepsTotal(date = _tmpDate, steps = _tmpSteps)
          _result.add(_item)
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because LocalDateConverter is created directly in this class rather
     * than supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
