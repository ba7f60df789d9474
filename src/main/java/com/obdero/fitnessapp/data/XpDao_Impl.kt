/*
 * Implements XpDao on a RoomDatabase by running SQL against the xp_events and progress tables and
 * mapping the rows to XpEvent and ProgressState objects. Writes go through two adapters built once
 * in the init block: an insert adapter for XP events and an upsert adapter for the progress row.
 * Both adapters share one LocalDateConverter with the read paths, so a date is written and read
 * back in the same Long form. One-shot reads and writes run inside performSuspending, which hands
 * each lambda a connection. The observe methods wrap the same kind of lambda in createFlow, which
 * runs it again whenever a listed table changes. Each SELECT method prepares its statement, binds
 * arguments by 1-based index, steps through the rows and closes the statement in a finally block.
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
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Only silences warnings about qualified names and unchecked casts; it does not change what the
 * class does.
 */
@Suppress(names = ["RemoveRedundantQualifierName", "UNCHECKED_CAST"])
class XpDao_Impl(
  __db: RoomDatabase,
) : XpDao {
  /**
   * The database every method runs against. It is assigned in init from the constructor parameter
   * of the same name.
   */
  private val __db: RoomDatabase

  /**
   * Inserts XpEvent rows with INSERT OR IGNORE, so a conflicting row is skipped and no update step
   * is needed.
   */
  private val __insertAdapterOfXpEvent: EntityInsertAdapter<XpEvent>

  /**
   * Shared by the event insert adapter, sumOn, observeOn and every XpEvent row mapper. A date
   * written by insert is therefore read back through the inverse call on the same instance.
   */
  private val __localDateConverter: LocalDateConverter = LocalDateConverter()

  /**
   * Pairs an insert half with an update half for the progress table and is used only by
   * upsertProgress.
   */
  private val __upsertAdapterOfProgressState: EntityUpsertAdapter<ProgressState>

  init {
    // The property and the parameter share a name, so the explicit this picks the property. It
    // must be set before any adapter is used.
    this.__db = __db
    this.__insertAdapterOfXpEvent = object : EntityInsertAdapter<XpEvent>() {
      // Binds six values in column order. nullif(?, 0) turns a bound id of 0 into NULL, so an
      // event whose id is 0 is not stored with id 0, while a non-zero id is inserted as given. OR
      // IGNORE makes a constraint conflict skip the row instead of throwing.
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `xp_events` (`id`,`type`,`sourceId`,`amount`,`localDate`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: XpEvent) {
        // Position 1 is the placeholder wrapped in nullif, so the value 0 has a special meaning
        // here.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.type)
        statement.bindText(3, entity.sourceId)
        // amount is an Int widened to Long for binding. The readers narrow it back with toInt.
        statement.bindLong(4, entity.amount.toLong())
        // The date is stored as the Long the converter returns. sumOn and observeOn bind the same
        // form when they filter by date, so their equality tests match stored rows.
        val _tmp: Long = __localDateConverter.toEpochDay(entity.localDate)
        statement.bindLong(5, _tmp)
        statement.bindLong(6, entity.createdAt)
      }
    }
    // The upsert adapter receives both halves here: the INSERT is tried first and the UPDATE is
    // used on conflict. Both bind the same values at positions 1 to 15, so either path leaves the
    // row in the same state.
    this.__upsertAdapterOfProgressState = EntityUpsertAdapter<ProgressState>(object :
        EntityInsertAdapter<ProgressState>() {
      // Plain INSERT with no conflict clause. When it hits a uniqueness conflict it fails with a
      // constraint error, which EntityUpsertAdapter catches before falling back to the UPDATE half
      // below.
      protected override fun createQuery(): String =
          "INSERT INTO `progress` (`id`,`backfillDone`,`backfillFromDay`,`backfillXp`,`backfillIntroSeen`,`lastCelebratedLevel`,`highestLevel`,`frame`,`title`,`animatedRing`,`claimedLevels`,`frameChosenByUser`,`celebratedRewardLevels`,`lockerSeenLevels`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ProgressState) {
        statement.bindLong(1, entity.id.toLong())
        // Booleans are stored as 1 or 0. progress and observeProgress turn any non-zero value back
        // into true.
        val _tmp: Int = if (entity.backfillDone) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        // Nullable columns need an explicit bindNull. frame and title below follow the same
        // pattern.
        if (entity.backfillFromDay == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, entity.backfillFromDay)
        }
        statement.bindLong(4, entity.backfillXp.toLong())
        val _tmp_1: Int = if (entity.backfillIntroSeen) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        statement.bindLong(6, entity.lastCelebratedLevel.toLong())
        statement.bindLong(7, entity.highestLevel.toLong())
        if (entity.frame == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, entity.frame)
        }
        if (entity.title == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, entity.title)
        }
        val _tmp_2: Int = if (entity.animatedRing) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        // claimedLevels, celebratedRewardLevels and lockerSeenLevels are bound as non-null text,
        // so the entity must carry a string for each.
        statement.bindText(11, entity.claimedLevels)
        val _tmp_3: Int = if (entity.frameChosenByUser) 1 else 0
        statement.bindLong(12, _tmp_3.toLong())
        statement.bindText(13, entity.celebratedRewardLevels)
        statement.bindText(14, entity.lockerSeenLevels)
        statement.bindLong(15, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<ProgressState>() {
      // Sets every column, including id, on the row matched by id. An upsert therefore overwrites
      // the whole row rather than merging fields.
      protected override fun createQuery(): String =
          "UPDATE `progress` SET `id` = ?,`backfillDone` = ?,`backfillFromDay` = ?,`backfillXp` = ?,`backfillIntroSeen` = ?,`lastCelebratedLevel` = ?,`highestLevel` = ?,`frame` = ?,`title` = ?,`animatedRing` = ?,`claimedLevels` = ?,`frameChosenByUser` = ?,`celebratedRewardLevels` = ?,`lockerSeenLevels` = ?,`updatedAt` = ? WHERE `id` = ?"

      // Binds the same fifteen values as the insert half, in the same order. Keep the two bind
      // methods in step whenever a column changes.
      protected override fun bind(statement: SQLiteStatement, entity: ProgressState) {
        statement.bindLong(1, entity.id.toLong())
        val _tmp: Int = if (entity.backfillDone) 1 else 0
        statement.bindLong(2, _tmp.toLong())
        if (entity.backfillFromDay == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, entity.backfillFromDay)
        }
        statement.bindLong(4, entity.backfillXp.toLong())
        val _tmp_1: Int = if (entity.backfillIntroSeen) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        statement.bindLong(6, entity.lastCelebratedLevel.toLong())
        statement.bindLong(7, entity.highestLevel.toLong())
        if (entity.frame == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, entity.frame)
        }
        if (entity.title == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, entity.title)
        }
        val _tmp_2: Int = if (entity.animatedRing) 1 else 0
        statement.bindLong(10, _tmp_2.toLong())
        statement.bindText(11, entity.claimedLevels)
        val _tmp_3: Int = if (entity.frameChosenByUser) 1 else 0
        statement.bindLong(12, _tmp_3.toLong())
        statement.bindText(13, entity.celebratedRewardLevels)
        statement.bindText(14, entity.lockerSeenLevels)
        statement.bindLong(15, entity.updatedAt)
        // Binds the WHERE id = ? placeholder with the same id as position 1. The update can only
        // touch the row that already has the entity's id.
        statement.bindLong(16, entity.id.toLong())
      }
    })
  }

  /**
   * Runs as a writable transaction, with read-only false and transaction true. It returns the new
   * row id. When OR IGNORE skipped the row, insertAndReturnId reports -1, so a caller can tell a
   * duplicate from a fresh insert.
   */
  public override suspend fun insert(event: XpEvent): Long = performSuspending(__db, false, true) {
      _connection ->
    val _result: Long = __insertAdapterOfXpEvent.insertAndReturnId(_connection, event)
    _result
  }

  /**
   * Also runs in a write transaction, so the insert attempt and the fallback update commit
   * together. For example, calling it twice with the same state leaves one row: the first call
   * inserts and the second hits the conflict and updates in place.
   */
  public override suspend fun upsertProgress(state: ProgressState): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfProgressState.upsert(_connection, state)
  }

  public override suspend fun exists(type: String, sourceId: String): Boolean {
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM xp_events WHERE type = ? AND sourceId = ?)"
    // Read-only and outside a transaction. SELECT EXISTS yields one row holding 0 or 1, so the
    // else branch returning false is reached only if no row comes back at all.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex tracks the placeholder being bound. type fills position 1 and sourceId position
      // 2, matching their order in the SQL.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceId)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          // Any non-zero value counts as present.
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun event(type: String, sourceId: String): XpEvent? {
    val _sql: String =
        "SELECT * FROM xp_events WHERE type = ? AND sourceId = ?"
    // Returns the first row found for this type and sourceId pair, or null when none match. The
    // SQL has no ORDER BY, so with several matches it does not fix which one comes first.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceId)
        // Column positions are looked up by name once, before stepping. getColumnIndexOrThrow
        // throws if SELECT * no longer returns one of these columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Stays null unless step finds a row.
        val _result: XpEvent?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpAmount: Int
          // Read as Long and narrowed to Int, the inverse of the widening done on insert.
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount).toInt()
          val _tmpLocalDate: LocalDate
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfLocalDate)
          // Inverse of the toEpochDay call made when the event was inserted.
          _tmpLocalDate = __localDateConverter.fromEpochDay(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              XpEvent(_tmpId,_tmpType,_tmpSourceId,_tmpAmount,_tmpLocalDate,_tmpCreatedAt)
        } else {
          // No event has this type and sourceId.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeTotal(): Flow<Int> {
    // SUM over no rows is NULL, so IFNULL makes an empty table read as 0, and MAX(0, ...) clamps a
    // negative sum to 0. For example, amounts 50 and -80 sum to -30 and the flow emits 0; amounts
    // 50 and 30 emit 80.
    val _sql: String = "SELECT MAX(0, IFNULL(SUM(amount), 0)) FROM xp_events"
    // The flow emits the total when collected and again each time Room sees xp_events change,
    // including writes made through insert.
    return createFlow(__db, false, arrayOf("xp_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // toInt narrows the Long sum; a sum outside the Int range keeps only its low 32 bits.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Only a fallback: an aggregate query without GROUP BY yields one row even on an empty
          // table.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun total(): Int {
    // Same clamped query as observeTotal, read once instead of observed, so both report the same
    // number for the same table contents.
    val _sql: String = "SELECT MAX(0, IFNULL(SUM(amount), 0)) FROM xp_events"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sumOn(type: String, date: LocalDate): Int {
    // Unlike total there is no MAX clamp. A day whose events of this type net below zero returns a
    // negative value, and no matching rows gives 0 through IFNULL.
    val _sql: String =
        "SELECT IFNULL(SUM(amount), 0) FROM xp_events WHERE type = ? AND localDate = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        // Converted with the same converter used on insert, so the equality test against localDate
        // matches stored rows.
        val _tmp: Long = __localDateConverter.toEpochDay(date)
        _stmt.bindLong(_argIndex, _tmp)
        val _result: Int
        if (_stmt.step()) {
          val _tmp_1: Int
          // Narrowed from Long the same way as the total.
          _tmp_1 = _stmt.getLong(0).toInt()
          _result = _tmp_1
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun ofType(type: String): List<XpEvent> {
    val _sql: String = "SELECT * FROM xp_events WHERE type = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        // Starts empty, so a type with no events returns an empty list, not null.
        val _result: MutableList<XpEvent> = mutableListOf()
        // Each step moves to the next row until it returns false. Without an ORDER BY, rows come
        // in whatever order SQLite yields.
        while (_stmt.step()) {
          val _item: XpEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpAmount: Int
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount).toInt()
          val _tmpLocalDate: LocalDate
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfLocalDate)
          _tmpLocalDate = __localDateConverter.fromEpochDay(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              XpEvent(_tmpId,_tmpType,_tmpSourceId,_tmpAmount,_tmpLocalDate,_tmpCreatedAt)
          _result.add(_item)
        }
        // Holds every matching row, each mapped with the same column indexes found before the
        // loop.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun sessionTotal(syncId: String): Int {
    // Sums the session award itself plus any awards whose sourceId is "<syncId>:..."
    val _sql: String =
        "SELECT IFNULL(SUM(amount), 0) FROM xp_events WHERE type = 'SESSION' AND (sourceId = ? OR sourceId LIKE ? || ':%')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The same syncId fills both placeholders. The first matches the session award exactly;
        // the second is joined with ':%' inside the SQL. For example, with syncId "s1", rows of
        // type SESSION with sourceId "s1" (20) and "s1:bonus" (5) give 25, while "s12" is left out
        // because no colon follows "s1".
        _stmt.bindText(_argIndex, syncId)
        _argIndex = 2
        _stmt.bindText(_argIndex, syncId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeSessionAward(syncId: String): Flow<XpEvent?> {
    val _sql: String =
        "SELECT * FROM xp_events WHERE type = 'SESSION' AND sourceId = ?"
    // Emits the SESSION row whose sourceId equals syncId, or null, and runs again whenever
    // xp_events changes. A collector sees null until the award is inserted and then sees the
    // event. Rows like "syncId:..." are not matched here, since the test is plain equality.
    return createFlow(__db, false, arrayOf("xp_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Only one placeholder; the SESSION type is fixed in the SQL text.
        _stmt.bindText(_argIndex, syncId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: XpEvent?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpAmount: Int
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount).toInt()
          val _tmpLocalDate: LocalDate
          val _tmp: Long
          _tmp = _stmt.getLong(_columnIndexOfLocalDate)
          _tmpLocalDate = __localDateConverter.fromEpochDay(_tmp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result =
              XpEvent(_tmpId,_tmpType,_tmpSourceId,_tmpAmount,_tmpLocalDate,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeOn(date: LocalDate): Flow<List<XpEvent>> {
    val _sql: String = "SELECT * FROM xp_events WHERE localDate = ?"
    // Queries again for all events on the given date whenever xp_events changes. The date is fixed
    // when the flow is created, so observing another day needs a new flow.
    return createFlow(__db, false, arrayOf("xp_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Converted inside the lambda, so the conversion repeats each time the flow runs the query
        // again.
        val _tmp: Long = __localDateConverter.toEpochDay(date)
        _stmt.bindLong(_argIndex, _tmp)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSourceId: Int = getColumnIndexOrThrow(_stmt, "sourceId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfLocalDate: Int = getColumnIndexOrThrow(_stmt, "localDate")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<XpEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: XpEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSourceId: String
          _tmpSourceId = _stmt.getText(_columnIndexOfSourceId)
          val _tmpAmount: Int
          _tmpAmount = _stmt.getLong(_columnIndexOfAmount).toInt()
          val _tmpLocalDate: LocalDate
          val _tmp_1: Long
          _tmp_1 = _stmt.getLong(_columnIndexOfLocalDate)
          _tmpLocalDate = __localDateConverter.fromEpochDay(_tmp_1)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              XpEvent(_tmpId,_tmpType,_tmpSourceId,_tmpAmount,_tmpLocalDate,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun progress(): ProgressState? {
    // Reads only the row with id 0. upsertProgress writes whatever id the state carries, so only a
    // state saved with id 0 is seen here. Returns null before any such row exists.
    val _sql: String = "SELECT * FROM progress WHERE id = 0"
    // Read-only and outside a transaction, like the other one-shot reads.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Fifteen lookups, one per ProgressState constructor argument, in the order they are
        // passed below.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBackfillDone: Int = getColumnIndexOrThrow(_stmt, "backfillDone")
        val _columnIndexOfBackfillFromDay: Int = getColumnIndexOrThrow(_stmt, "backfillFromDay")
        val _columnIndexOfBackfillXp: Int = getColumnIndexOrThrow(_stmt, "backfillXp")
        val _columnIndexOfBackfillIntroSeen: Int = getColumnIndexOrThrow(_stmt, "backfillIntroSeen")
        val _columnIndexOfLastCelebratedLevel: Int = getColumnIndexOrThrow(_stmt,
            "lastCelebratedLevel")
        val _columnIndexOfHighestLevel: Int = getColumnIndexOrThrow(_stmt, "highestLevel")
        val _columnIndexOfFrame: Int = getColumnIndexOrThrow(_stmt, "frame")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAnimatedRing: Int = getColumnIndexOrThrow(_stmt, "animatedRing")
        val _columnIndexOfClaimedLevels: Int = getColumnIndexOrThrow(_stmt, "claimedLevels")
        val _columnIndexOfFrameChosenByUser: Int = getColumnIndexOrThrow(_stmt, "frameChosenByUser")
        val _columnIndexOfCelebratedRewardLevels: Int = getColumnIndexOrThrow(_stmt,
            "celebratedRewardLevels")
        val _columnIndexOfLockerSeenLevels: Int = getColumnIndexOrThrow(_stmt, "lockerSeenLevels")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ProgressState?
        if (_stmt.step()) {
          val _tmpId: Int
          // id is an Int in ProgressState, so the stored Long is narrowed.
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpBackfillDone: Boolean
          val _tmp: Int
          // Booleans come back as integers. Non-zero means true, matching the 1 or 0 written by
          // the adapters.
          _tmp = _stmt.getLong(_columnIndexOfBackfillDone).toInt()
          _tmpBackfillDone = _tmp != 0
          // backfillFromDay, frame and title are the nullable columns. Each checks isNull first,
          // so SQL NULL becomes Kotlin null rather than a value read from a NULL cell.
          val _tmpBackfillFromDay: Long?
          if (_stmt.isNull(_columnIndexOfBackfillFromDay)) {
            _tmpBackfillFromDay = null
          } else {
            _tmpBackfillFromDay = _stmt.getLong(_columnIndexOfBackfillFromDay)
          }
          val _tmpBackfillXp: Int
          _tmpBackfillXp = _stmt.getLong(_columnIndexOfBackfillXp).toInt()
          val _tmpBackfillIntroSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBackfillIntroSeen).toInt()
          _tmpBackfillIntroSeen = _tmp_1 != 0
          val _tmpLastCelebratedLevel: Int
          _tmpLastCelebratedLevel = _stmt.getLong(_columnIndexOfLastCelebratedLevel).toInt()
          val _tmpHighestLevel: Int
          _tmpHighestLevel = _stmt.getLong(_columnIndexOfHighestLevel).toInt()
          val _tmpFrame: String?
          if (_stmt.isNull(_columnIndexOfFrame)) {
            _tmpFrame = null
          } else {
            _tmpFrame = _stmt.getText(_columnIndexOfFrame)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAnimatedRing: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAnimatedRing).toInt()
          _tmpAnimatedRing = _tmp_2 != 0
          val _tmpClaimedLevels: String
          // The three level-list columns are read as text with no null check, matching the
          // non-null binds on write.
          _tmpClaimedLevels = _stmt.getText(_columnIndexOfClaimedLevels)
          val _tmpFrameChosenByUser: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfFrameChosenByUser).toInt()
          _tmpFrameChosenByUser = _tmp_3 != 0
          val _tmpCelebratedRewardLevels: String
          _tmpCelebratedRewardLevels = _stmt.getText(_columnIndexOfCelebratedRewardLevels)
          val _tmpLockerSeenLevels: String
          _tmpLockerSeenLevels = _stmt.getText(_columnIndexOfLockerSeenLevels)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional, so their order must follow the ProgressState constructor.
          // Adding a column means changing both bind methods, both SELECT mappers and this call
          // together.
          _result =
              ProgressState(_tmpId,_tmpBackfillDone,_tmpBackfillFromDay,_tmpBackfillXp,_tmpBackfillIntroSeen,_tmpLastCelebratedLevel,_tmpHighestLevel,_tmpFrame,_tmpTitle,_tmpAnimatedRing,_tmpClaimedLevels,_tmpFrameChosenByUser,_tmpCelebratedRewardLevels,_tmpLockerSeenLevels,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun observeProgress(): Flow<ProgressState?> {
    // Same fixed id 0 filter as progress.
    val _sql: String = "SELECT * FROM progress WHERE id = 0"
    // Watches only the progress table. Each upsertProgress makes the query run again, while writes
    // to xp_events do not.
    return createFlow(__db, false, arrayOf("progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBackfillDone: Int = getColumnIndexOrThrow(_stmt, "backfillDone")
        val _columnIndexOfBackfillFromDay: Int = getColumnIndexOrThrow(_stmt, "backfillFromDay")
        val _columnIndexOfBackfillXp: Int = getColumnIndexOrThrow(_stmt, "backfillXp")
        val _columnIndexOfBackfillIntroSeen: Int = getColumnIndexOrThrow(_stmt, "backfillIntroSeen")
        val _columnIndexOfLastCelebratedLevel: Int = getColumnIndexOrThrow(_stmt,
            "lastCelebratedLevel")
        val _columnIndexOfHighestLevel: Int = getColumnIndexOrThrow(_stmt, "highestLevel")
        val _columnIndexOfFrame: Int = getColumnIndexOrThrow(_stmt, "frame")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfAnimatedRing: Int = getColumnIndexOrThrow(_stmt, "animatedRing")
        val _columnIndexOfClaimedLevels: Int = getColumnIndexOrThrow(_stmt, "claimedLevels")
        val _columnIndexOfFrameChosenByUser: Int = getColumnIndexOrThrow(_stmt, "frameChosenByUser")
        val _columnIndexOfCelebratedRewardLevels: Int = getColumnIndexOrThrow(_stmt,
            "celebratedRewardLevels")
        val _columnIndexOfLockerSeenLevels: Int = getColumnIndexOrThrow(_stmt, "lockerSeenLevels")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ProgressState?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpBackfillDone: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfBackfillDone).toInt()
          _tmpBackfillDone = _tmp != 0
          val _tmpBackfillFromDay: Long?
          if (_stmt.isNull(_columnIndexOfBackfillFromDay)) {
            _tmpBackfillFromDay = null
          } else {
            _tmpBackfillFromDay = _stmt.getLong(_columnIndexOfBackfillFromDay)
          }
          val _tmpBackfillXp: Int
          _tmpBackfillXp = _stmt.getLong(_columnIndexOfBackfillXp).toInt()
          val _tmpBackfillIntroSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBackfillIntroSeen).toInt()
          _tmpBackfillIntroSeen = _tmp_1 != 0
          val _tmpLastCelebratedLevel: Int
          _tmpLastCelebratedLevel = _stmt.getLong(_columnIndexOfLastCelebratedLevel).toInt()
          val _tmpHighestLevel: Int
          _tmpHighestLevel = _stmt.getLong(_columnIndexOfHighestLevel).toInt()
          val _tmpFrame: String?
          if (_stmt.isNull(_columnIndexOfFrame)) {
            _tmpFrame = null
          } else {
            _tmpFrame = _stmt.getText(_columnIndexOfFrame)
          }
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpAnimatedRing: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfAnimatedRing).toInt()
          _tmpAnimatedRing = _tmp_2 != 0
          val _tmpClaimedLevels: String
          _tmpClaimedLevels = _stmt.getText(_columnIndexOfClaimedLevels)
          val _tmpFrameChosenByUser: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfFrameChosenByUser).toInt()
          _tmpFrameChosenByUser = _tmp_3 != 0
          val _tmpCelebratedRewardLevels: String
          _tmpCelebratedRewardLevels = _stmt.getText(_columnIndexOfCelebratedRewardLevels)
          val _tmpLockerSeenLevels: String
          _tmpLockerSeenLevels = _stmt.getText(_columnIndexOfLockerSeenLevels)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              ProgressState(_tmpId,_tmpBackfillDone,_tmpBackfillFromDay,_tmpBackfillXp,_tmpBackfillIntroSeen,_tmpLastCelebratedLevel,_tmpHighestLevel,_tmpFrame,_tmpTitle,_tmpAnimatedRing,_tmpClaimedLevels,_tmpFrameChosenByUser,_tmpCelebratedRewardLevels,_tmpLockerSeenLevels,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Reports no converters that must be supplied to the database from outside; the
     * LocalDateConverter used here is created directly in this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
