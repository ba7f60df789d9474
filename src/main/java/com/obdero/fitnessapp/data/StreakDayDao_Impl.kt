/*
 * Reads and writes two tables, goal_snapshots and streak_days, for the StreakDayDao interface on a
 * RoomDatabase. The init block builds the statement adapters once. Write methods pass an entity to
 * those adapters inside a write transaction. Read methods prepare a SELECT, bind the date, map
 * each row into an entity and close the statement in a finally block. Every date crosses the
 * database boundary as a Long made by one shared LocalDateConverter, both when binding parameters
 * and when rebuilding entities. The observe methods return Flows that re-run their query when the
 * named table changes, while the suspend reads return a single result.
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

@Suppress("UNCHECKED_CAST", "KotlinRedundantDiagnosticSuppress")
class StreakDayDao_Impl(
  __db: RoomDatabase,
) : StreakDayDao {
  /**
   * Database that every query, transaction and flow in this class runs against; it is assigned
   * once in init from the constructor parameter of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Plain insert used only by insertSnapshot; its conflict clause keeps an existing row instead of
   * replacing it.
   */
  private val __insertAdapterOfGoalSnapshotEntity: EntityInsertAdapter<GoalSnapshotEntity>

  /**
   * Insert-then-update pair for snapshots: the insert half runs first, and when it fails on a
   * uniqueness conflict the update half rewrites the row matched by date.
   */
  private val __upsertAdapterOfGoalSnapshotEntity: EntityUpsertAdapter<GoalSnapshotEntity>

  /**
   * Same insert-then-update pair as the snapshot upsert, for streak_days rows keyed in the update
   * by date.
   */
  private val __upsertAdapterOfStreakDayEntity: EntityUpsertAdapter<StreakDayEntity>

  /**
   * One converter shared by every bind and every read, so stored Long values and rebuilt LocalDate
   * values always go through the same mapping.
   */
  private val __localDateConverter: LocalDateConverter = LocalDateConverter()
  /**
   * Adapters are built once here and reused for every call, since each only holds its SQL text and
   * bind logic.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfGoalSnapshotEntity = object : EntityInsertAdapter<GoalSnapshotEntity>() {
      // OR IGNORE means a conflicting row is left untouched rather than replaced or reported as an
      // error; upsertSnapshot is the path that overwrites.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `goal_snapshots` (`date`,`targets`,`waterMl`,`createdAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GoalSnapshotEntity) {
        // Parameter slots 1 to 4 must follow the column order in the query above; the date is
        // bound as the converter's Long, not as text.
        val _tmp: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(1, _tmp)
        statement.bindText(2, entity.targets)
        statement.bindLong(3, entity.waterMl.toLong())
        statement.bindLong(4, entity.createdAt)
      }
    }
    this.__upsertAdapterOfGoalSnapshotEntity = EntityUpsertAdapter<GoalSnapshotEntity>(object : EntityInsertAdapter<GoalSnapshotEntity>() {
      // This insert has no conflict clause, so a clash raises a constraint error, which the upsert
      // wrapper catches before running the update below.
      protected override fun createQuery(): String = "INSERT INTO `goal_snapshots` (`date`,`targets`,`waterMl`,`createdAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: GoalSnapshotEntity) {
        val _tmp: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(1, _tmp)
        statement.bindText(2, entity.targets)
        statement.bindLong(3, entity.waterMl.toLong())
        statement.bindLong(4, entity.createdAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<GoalSnapshotEntity>() {
      // The date is bound twice, once as the new value and once in slot 5 as the key of the row to
      // change; both come from the same entity, so the key never moves.
      protected override fun createQuery(): String = "UPDATE `goal_snapshots` SET `date` = ?,`targets` = ?,`waterMl` = ?,`createdAt` = ? WHERE `date` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: GoalSnapshotEntity) {
        val _tmp: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(1, _tmp)
        statement.bindText(2, entity.targets)
        statement.bindLong(3, entity.waterMl.toLong())
        statement.bindLong(4, entity.createdAt)
        val _tmp_1: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(5, _tmp_1)
      }
    })
    this.__upsertAdapterOfStreakDayEntity = EntityUpsertAdapter<StreakDayEntity>(object : EntityInsertAdapter<StreakDayEntity>() {
      // Insert half of the streak-day upsert; a date that already exists makes it fail so the
      // update below runs instead.
      protected override fun createQuery(): String = "INSERT INTO `streak_days` (`date`,`status`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StreakDayEntity) {
        val _tmp: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(1, _tmp)
        statement.bindText(2, entity.status)
      }
    }, object : EntityDeleteOrUpdateAdapter<StreakDayEntity>() {
      // Slot 3 repeats the entity's date as the WHERE key, so only the status of the matching day
      // actually changes.
      protected override fun createQuery(): String = "UPDATE `streak_days` SET `date` = ?,`status` = ? WHERE `date` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StreakDayEntity) {
        val _tmp: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(1, _tmp)
        statement.bindText(2, entity.status)
        val _tmp_1: Long = __localDateConverter.toEpochDay(entity.date)
        statement.bindLong(3, _tmp_1)
      }
    })
  }

  /**
   * Runs as a write (not read-only, inside a transaction) and returns the id reported by the
   * insert adapter; when a matching row already exists the insert is ignored and the stored
   * snapshot keeps its old values.
   */
  public override suspend fun insertSnapshot(snapshot: GoalSnapshotEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGoalSnapshotEntity.insertAndReturnId(_connection, snapshot)
    _result
  }

  /**
   * Creates the snapshot for its date or, if one exists, overwrites that row's targets, waterMl
   * and createdAt, all inside one write transaction.
   */
  public override suspend fun upsertSnapshot(snapshot: GoalSnapshotEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfGoalSnapshotEntity.upsert(_connection, snapshot)
  }

  /**
   * Creates the streak day or replaces the status of the existing row for that date.
   */
  public override suspend fun upsertStreakDay(day: StreakDayEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfStreakDayEntity.upsert(_connection, day)
  }

  /**
   * Read-only, non-transactional lookup of the snapshot with exactly this date; returns null when
   * no row matches, and reads only the first row if more than one does.
   */
  public override suspend fun snapshot(date: LocalDate): GoalSnapshotEntity? {
    val _sql: String = "SELECT * FROM goal_snapshots WHERE date = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(date)
        _stmt.bindLong(_argIndex, _tmp)
        // Column positions are resolved by name from SELECT *, so a missing column throws here
        // rather than reading the wrong field.
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfWaterMl: Int = getColumnIndexOrThrow(_stmt, "waterMl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: GoalSnapshotEntity?
        if (_stmt.step()) {
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          val _tmpDate: LocalDate = __localDateConverter.fromEpochDay(_tmp_1)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpWaterMl: Int
          // waterMl is read as a Long and narrowed to Int to fit the entity field.
          _tmpWaterMl = _stmt.getLong(_columnIndexOfWaterMl).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GoalSnapshotEntity(_tmpDate,_tmpTargets,_tmpWaterMl,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as snapshot, wrapped in a Flow that runs it on collection and again
   * after any change to goal_snapshots, including changes to other dates, so consecutive emissions
   * can be equal; emits null while no row exists for the date.
   */
  public override fun observeSnapshot(date: LocalDate): Flow<GoalSnapshotEntity?> {
    val _sql: String = "SELECT * FROM goal_snapshots WHERE date = ?"
    return createFlow(__db, false, arrayOf("goal_snapshots")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(date)
        _stmt.bindLong(_argIndex, _tmp)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfWaterMl: Int = getColumnIndexOrThrow(_stmt, "waterMl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: GoalSnapshotEntity?
        if (_stmt.step()) {
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          val _tmpDate: LocalDate = __localDateConverter.fromEpochDay(_tmp_1)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpWaterMl: Int
          _tmpWaterMl = _stmt.getLong(_columnIndexOfWaterMl).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GoalSnapshotEntity(_tmpDate,_tmpTargets,_tmpWaterMl,_tmpCreatedAt)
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
   * Returns every snapshot sorted ascending by the stored date Long; an empty table gives an empty
   * list, never null.
   */
  public override suspend fun snapshots(): List<GoalSnapshotEntity> {
    val _sql: String = "SELECT * FROM goal_snapshots ORDER BY date"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfWaterMl: Int = getColumnIndexOrThrow(_stmt, "waterMl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<GoalSnapshotEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GoalSnapshotEntity
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfDate)
          val _tmpDate: LocalDate = __localDateConverter.fromEpochDay(_tmp)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpWaterMl: Int
          _tmpWaterMl = _stmt.getLong(_columnIndexOfWaterMl).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = GoalSnapshotEntity(_tmpDate,_tmpTargets,_tmpWaterMl,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the newest snapshot on or before date: DESC ordering with LIMIT 1 keeps only the closest
   * row. Example: with snapshots on days 1, 5 and 9, a query for day 7 returns day 5, day 9
   * returns day 9, and day 0 returns null.
   */
  public override suspend fun latestSnapshotUpTo(date: LocalDate): GoalSnapshotEntity? {
    val _sql: String = "SELECT * FROM goal_snapshots WHERE date <= ? ORDER BY date DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(date)
        _stmt.bindLong(_argIndex, _tmp)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfWaterMl: Int = getColumnIndexOrThrow(_stmt, "waterMl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: GoalSnapshotEntity?
        if (_stmt.step()) {
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          val _tmpDate: LocalDate = __localDateConverter.fromEpochDay(_tmp_1)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpWaterMl: Int
          _tmpWaterMl = _stmt.getLong(_columnIndexOfWaterMl).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GoalSnapshotEntity(_tmpDate,_tmpTargets,_tmpWaterMl,_tmpCreatedAt)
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
   * Flow form of latestSnapshotUpTo; it re-runs after every goal_snapshots change, so adding an
   * earlier or equal snapshot can switch the emitted row.
   */
  public override fun observeSnapshotUpTo(date: LocalDate): Flow<GoalSnapshotEntity?> {
    val _sql: String = "SELECT * FROM goal_snapshots WHERE date <= ? ORDER BY date DESC LIMIT 1"
    return createFlow(__db, false, arrayOf("goal_snapshots")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(date)
        _stmt.bindLong(_argIndex, _tmp)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfTargets: Int = getColumnIndexOrThrow(_stmt, "targets")
        val _columnIndexOfWaterMl: Int = getColumnIndexOrThrow(_stmt, "waterMl")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: GoalSnapshotEntity?
        if (_stmt.step()) {
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          val _tmpDate: LocalDate = __localDateConverter.fromEpochDay(_tmp_1)
          val _tmpTargets: String
          _tmpTargets = _stmt.getText(_columnIndexOfTargets)
          val _tmpWaterMl: Int
          _tmpWaterMl = _stmt.getLong(_columnIndexOfWaterMl).toInt()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = GoalSnapshotEntity(_tmpDate,_tmpTargets,_tmpWaterMl,_tmpCreatedAt)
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
   * Returns one snapshot date strictly earlier than date, or null if there is none. With no ORDER
   * BY, the returned date is only known to be earlier, not the earliest or the latest; a snapshot
   * on date itself does not count.
   */
  public override suspend fun anySnapshotBefore(date: LocalDate): LocalDate? {
    val _sql: String = "SELECT date FROM goal_snapshots WHERE date < ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(date)
        _stmt.bindLong(_argIndex, _tmp)
        val _result: LocalDate?
        if (_stmt.step()) {
          // Only the date column is selected, so it is read at position 0; the null check turns a
          // NULL date into a null result instead of passing it to the converter.
          val _tmp_1: Long?
          if (_stmt.isNull(0)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(0)
          }
          _result = if (_tmp_1 == null) {
            null
          } else {
            __localDateConverter.fromEpochDay(_tmp_1)
          }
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
   * Exact-date lookup in streak_days; returns null when that day has no row.
   */
  public override suspend fun streakDay(date: LocalDate): StreakDayEntity? {
    val _sql: String = "SELECT * FROM streak_days WHERE date = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(date)
        _stmt.bindLong(_argIndex, _tmp)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: StreakDayEntity?
        if (_stmt.step()) {
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          val _tmpDate: LocalDate = __localDateConverter.fromEpochDay(_tmp_1)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result = StreakDayEntity(_tmpDate,_tmpStatus)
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
   * Emits all streak days on or after from, oldest first, and re-emits the whole list after any
   * change to streak_days. Example: rows for days 3, 4 and 6 with from set to day 4 give day 4
   * then day 6; an empty match emits an empty list.
   */
  public override fun observeStreakDaysFrom(from: LocalDate): Flow<List<StreakDayEntity>> {
    val _sql: String = "SELECT * FROM streak_days WHERE date >= ? ORDER BY date"
    return createFlow(__db, false, arrayOf("streak_days")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        val _tmp: Long = __localDateConverter.toEpochDay(from)
        _stmt.bindLong(_argIndex, _tmp)
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<StreakDayEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StreakDayEntity
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfDate)
          val _tmpDate: LocalDate = __localDateConverter.fromEpochDay(_tmp_1)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item = StreakDayEntity(_tmpDate,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every streak day in ascending date order; an empty table yields an empty
   * list.
   */
  public override suspend fun streakDays(): List<StreakDayEntity> {
    val _sql: String = "SELECT * FROM streak_days ORDER BY date"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<StreakDayEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StreakDayEntity
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfDate)
          val _tmpDate: LocalDate = __localDateConverter.fromEpochDay(_tmp)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item = StreakDayEntity(_tmpDate,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list, so no converter instances need to be supplied to the database for
     * this DAO; the date converter is created in the field above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
