/*
 * Implements CardioDao on a RoomDatabase by turning each call into SQL against six tables:
 * cardio_sessions, raw_route_points, walk_run_log, route_points, active_outdoor_sessions and
 * active_route_points. Entity writes go through adapter objects built once in init, and targeted
 * changes use hand-bound UPDATE and DELETE statements, each run by performSuspending as a writable
 * transaction. Reads prepare a statement, bind 1-based parameters and map each row into an entity,
 * by column name for SELECT * or by fixed position for explicit select lists, then close the
 * statement in a finally block. The observe methods return Flows that re-run their query whenever
 * a listed table changes. saveActiveProgress and createUnfinishedSessionEnforced wrap the
 * interface's own default bodies in one transaction.
 */
package com.obdero.fitnessapp.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Silences warnings about the underscore-prefixed local names, casts and projections used
 * throughout the class; it has no effect at runtime. Every public method of the class maps one
 * CardioDao call onto a single SQL statement or adapter call, except the two transaction wrappers
 * that delegate to the interface defaults.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class CardioDao_Impl(
  __db: RoomDatabase,
) : CardioDao {
  /**
   * The database handed to every performSuspending, performInTransactionSuspending and createFlow
   * call. It is the only connection source here, so all reads and writes share its transactions
   * and its table-change tracking, which is what lets a write through one method wake the Flows
   * returned by another.
   */
  private val __db: RoomDatabase

  /**
   * One insert adapter per entity type, each created once in init and reused on every call. The
   * single-item and list overloads of the same type share the same adapter, so they always write
   * the same set of columns.
   */
  private val __insertAdapterOfCardioSession: EntityInsertAdapter<CardioSession>
  private val __insertAdapterOfRawRoutePoint: EntityInsertAdapter<RawRoutePoint>
  private val __insertAdapterOfWalkRunLogEntry: EntityInsertAdapter<WalkRunLogEntry>
  private val __insertAdapterOfRoutePoint: EntityInsertAdapter<RoutePoint>
  private val __insertAdapterOfActiveOutdoorSession: EntityInsertAdapter<ActiveOutdoorSession>
  private val __insertAdapterOfActiveRoutePoint: EntityInsertAdapter<ActiveRoutePoint>
  /**
   * Delete and update adapters run through handle, which binds the given entity into the adapter's
   * statement and executes it. Only CardioSession can be deleted by entity. ActiveOutdoorSession
   * is updated by entity but deleted by id through deleteActiveSession.
   */
  private val __deleteAdapterOfCardioSession: EntityDeleteOrUpdateAdapter<CardioSession>
  private val __updateAdapterOfCardioSession: EntityDeleteOrUpdateAdapter<CardioSession>
  private val __updateAdapterOfActiveOutdoorSession: EntityDeleteOrUpdateAdapter<ActiveOutdoorSession>
  /**
   * Builds every adapter eagerly at construction, so the DAO methods can use them without null
   * checks. The constructor parameter shadows the field of the same name, which is why the
   * assignment needs the explicit this.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCardioSession = CardioSessionInsertAdapter()
    this.__insertAdapterOfRawRoutePoint = RawRoutePointInsertAdapter()
    this.__insertAdapterOfWalkRunLogEntry = WalkRunLogEntryInsertAdapter()
    this.__insertAdapterOfRoutePoint = RoutePointInsertAdapter()
    this.__insertAdapterOfActiveOutdoorSession = ActiveOutdoorSessionInsertAdapter()
    this.__insertAdapterOfActiveRoutePoint = ActiveRoutePointInsertAdapter()
    this.__deleteAdapterOfCardioSession = CardioSessionDeleteAdapter()
    this.__updateAdapterOfCardioSession = CardioSessionUpdateAdapter()
    this.__updateAdapterOfActiveOutdoorSession = ActiveOutdoorSessionUpdateAdapter()
  }

  /**
   * Inserts one session and returns the row id that insertAndReturnId reports. The flags passed to
   * performSuspending mark this work as a write (not read-only) running inside a transaction, so
   * Flows watching cardio_sessions re-run once it completes.
   */
  public override suspend fun insertCardioSession(session: CardioSession): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCardioSession.insertAndReturnId(_connection, session)
    _result
  }

  /**
   * Writes the whole list inside the single transaction that performSuspending opens. If one
   * insert throws, every point of this call is rolled back instead of part of the batch staying
   * stored. An empty list performs no inserts.
   */
  public override suspend fun insertRawPoints(points: List<RawRoutePoint>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRawRoutePoint.insert(_connection, points)
  }

  /**
   * Single-entry counterpart of insertWalkRunLogs. Each call opens its own transaction, so writing
   * many entries this way costs one transaction per entry.
   */
  public override suspend fun insertWalkRunLog(entry: WalkRunLogEntry): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWalkRunLogEntry.insert(_connection, entry)
  }

  /**
   * All entries are written in one transaction. Prefer this over repeated insertWalkRunLog calls
   * when several entries are ready at once.
   */
  public override suspend fun insertWalkRunLogs(entries: List<WalkRunLogEntry>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWalkRunLogEntry.insert(_connection, entries)
  }

  /**
   * Stores route points of a saved session. getRoutePointsForSession reads them back only by
   * cardioSessionId, so each point must carry the saved session's id to be found later.
   */
  public override suspend fun insertRoutePoints(points: List<RoutePoint>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRoutePoint.insert(_connection, points)
  }

  /**
   * Inserts the active session row and returns the row id that insertAndReturnId reports for it.
   */
  public override suspend fun insertActiveSession(session: ActiveOutdoorSession): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfActiveOutdoorSession.insertAndReturnId(_connection, session)
    _result
  }

  /**
   * Batch insert of live route points in one transaction. getActiveRoutePoints returns them by
   * sessionId ordered by timestamp, so the order of this list has no effect on later reads.
   */
  public override suspend fun insertActiveRoutePointsBatch(points: List<ActiveRoutePoint>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfActiveRoutePoint.insert(_connection, points)
  }

  /**
   * Deletes the cardio_sessions row through the delete adapter. Nothing in this method clears the
   * route_points or raw_route_points rows whose cardioSessionId refers to the session.
   */
  public override suspend fun deleteCardioSession(session: CardioSession): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfCardioSession.handle(_connection, session)
  }

  /**
   * Rewrites the stored session through the update adapter. To change only notes or calories
   * without sending every column, use updateNotes or updateCalories, which run targeted UPDATE
   * statements.
   */
  public override suspend fun updateCardioSession(session: CardioSession): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCardioSession.handle(_connection, session)
  }

  /**
   * Writes the whole active session row back in its own transaction. saveActiveProgress instead
   * takes the session together with raw, route and log lists and runs all of them inside one
   * transaction.
   */
  public override suspend fun updateActiveSession(session: ActiveOutdoorSession): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfActiveOutdoorSession.handle(_connection, session)
  }

  /**
   * Runs the interface's default saveActiveProgress body inside one transaction opened by
   * performInTransactionSuspending. The raw points, route points, log entries and session given
   * here are therefore committed together or, if any step throws, rolled back together, so a
   * reader never sees the session updated without its matching points.
   */
  public override suspend fun saveActiveProgress(
    raw: List<RawRoutePoint>,
    route: List<ActiveRoutePoint>,
    log: List<WalkRunLogEntry>,
    session: ActiveOutdoorSession,
  ): Unit = performInTransactionSuspending(__db) {
    // super@CardioDao_Impl targets the interface's default implementation rather than this
    // override; calling saveActiveProgress plainly here would recurse without end.
    super@CardioDao_Impl.saveActiveProgress(raw, route, log, session)
  }

  /**
   * Same wrapping as saveActiveProgress: the interface's default body runs in one transaction, so
   * every read and write that body makes sees one consistent database and commits atomically. Its
   * Long result is returned unchanged.
   */
  public override suspend fun createUnfinishedSessionEnforced(session: ActiveOutdoorSession): Long = performInTransactionSuspending(__db) {
    super@CardioDao_Impl.createUnfinishedSessionEnforced(session)
  }

  /**
   * Emits the full session list, newest date first, each time cardio_sessions changes. The false
   * argument runs the query outside a transaction. The table array limits which writes trigger a
   * re-run, so inserts into route or log tables do not re-emit.
   */
  public override fun observeCardioSessions(): Flow<List<CardioSession>> {
    val _sql: String = "SELECT * FROM cardio_sessions ORDER BY date DESC"
    return createFlow(__db, false, arrayOf("cardio_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because the query uses SELECT *, so reordering table
        // columns does not break the mapping. A column missing from the result makes
        // getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfAvgPace: Int = getColumnIndexOrThrow(_stmt, "avgPace")
        val _columnIndexOfCaloriesBurned: Int = getColumnIndexOrThrow(_stmt, "caloriesBurned")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfManualEntry: Int = getColumnIndexOrThrow(_stmt, "manualEntry")
        val _columnIndexOfActivityKind: Int = getColumnIndexOrThrow(_stmt, "activityKind")
        val _columnIndexOfMovingSec: Int = getColumnIndexOrThrow(_stmt, "movingSec")
        val _columnIndexOfSplitMarks: Int = getColumnIndexOrThrow(_stmt, "splitMarks")
        val _columnIndexOfOriginalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "originalDistanceMeters")
        val _columnIndexOfOriginalAvgPace: Int = getColumnIndexOrThrow(_stmt, "originalAvgPace")
        val _columnIndexOfSavedAsWalk: Int = getColumnIndexOrThrow(_stmt, "savedAsWalk")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfStepGapMeters: Int = getColumnIndexOrThrow(_stmt, "stepGapMeters")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Starts empty, so a table with no rows emits an empty list rather than null.
        val _result: MutableList<CardioSession> = mutableListOf()
        // step returns true once per result row and false after the last one, so the loop runs
        // once per session in the ORDER BY order.
        while (_stmt.step()) {
          val _item: CardioSession
          val _tmpId: Long
          // id and date are read as raw Long values; date is the same stored value that drives
          // ORDER BY date DESC here and the half-open range filters further down.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDurationSec: Int
          // INTEGER columns come back as Long and are narrowed with toInt. A stored value above
          // Int.MAX_VALUE, for example 2147483648, would wrap to -2147483648.
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpAvgPace: Double
          _tmpAvgPace = _stmt.getDouble(_columnIndexOfAvgPace)
          val _tmpCaloriesBurned: Double
          _tmpCaloriesBurned = _stmt.getDouble(_columnIndexOfCaloriesBurned)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpManualEntry: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManualEntry).toInt()
          // SQLite has no boolean type, so the flag is stored as an integer. Any nonzero value,
          // such as 1 or 2, reads as true, and only 0 reads as false.
          _tmpManualEntry = _tmp != 0
          val _tmpActivityKind: String
          _tmpActivityKind = _stmt.getText(_columnIndexOfActivityKind)
          val _tmpMovingSec: Int
          _tmpMovingSec = _stmt.getLong(_columnIndexOfMovingSec).toInt()
          val _tmpSplitMarks: String
          _tmpSplitMarks = _stmt.getText(_columnIndexOfSplitMarks)
          val _tmpOriginalDistanceMeters: Double?
          if (_stmt.isNull(_columnIndexOfOriginalDistanceMeters)) {
            _tmpOriginalDistanceMeters = null
          } else {
            _tmpOriginalDistanceMeters = _stmt.getDouble(_columnIndexOfOriginalDistanceMeters)
          }
          val _tmpOriginalAvgPace: Double?
          if (_stmt.isNull(_columnIndexOfOriginalAvgPace)) {
            _tmpOriginalAvgPace = null
          } else {
            _tmpOriginalAvgPace = _stmt.getDouble(_columnIndexOfOriginalAvgPace)
          }
          val _tmpSavedAsWalk: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSavedAsWalk).toInt()
          _tmpSavedAsWalk = _tmp_1 != 0
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSegments: String
          _tmpSegments = _stmt.getText(_columnIndexOfSegments)
          val _tmpStepGapMeters: Double
          _tmpStepGapMeters = _stmt.getDouble(_columnIndexOfStepGapMeters)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are positional and must follow CardioSession's constructor order exactly.
          // Adding or reordering a column means updating this call and the identical ones in
          // getCardioSession, observeCardioSession and getAllCardioSessions.
          _item = CardioSession(_tmpId,_tmpDate,_tmpType,_tmpDurationSec,_tmpDistanceMeters,_tmpSteps,_tmpAvgPace,_tmpCaloriesBurned,_tmpNotes,_tmpManualEntry,_tmpActivityKind,_tmpMovingSec,_tmpSplitMarks,_tmpOriginalDistanceMeters,_tmpOriginalAvgPace,_tmpSavedAsWalk,_tmpTitle,_tmpSegments,_tmpStepGapMeters,_tmpSyncId,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws
        // partway through.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup by id that returns null when no row has that id. The flags mark it as
   * read-only work outside a transaction, since a single SELECT needs neither a writer nor a
   * transaction.
   */
  public override suspend fun getCardioSession(sessionId: Long): CardioSession? {
    val _sql: String = "SELECT * FROM cardio_sessions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Bind positions are 1-based, while the column indexes read later start at 0.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfAvgPace: Int = getColumnIndexOrThrow(_stmt, "avgPace")
        val _columnIndexOfCaloriesBurned: Int = getColumnIndexOrThrow(_stmt, "caloriesBurned")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfManualEntry: Int = getColumnIndexOrThrow(_stmt, "manualEntry")
        val _columnIndexOfActivityKind: Int = getColumnIndexOrThrow(_stmt, "activityKind")
        val _columnIndexOfMovingSec: Int = getColumnIndexOrThrow(_stmt, "movingSec")
        val _columnIndexOfSplitMarks: Int = getColumnIndexOrThrow(_stmt, "splitMarks")
        val _columnIndexOfOriginalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "originalDistanceMeters")
        val _columnIndexOfOriginalAvgPace: Int = getColumnIndexOrThrow(_stmt, "originalAvgPace")
        val _columnIndexOfSavedAsWalk: Int = getColumnIndexOrThrow(_stmt, "savedAsWalk")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfStepGapMeters: Int = getColumnIndexOrThrow(_stmt, "stepGapMeters")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: CardioSession?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDurationSec: Int
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpAvgPace: Double
          _tmpAvgPace = _stmt.getDouble(_columnIndexOfAvgPace)
          val _tmpCaloriesBurned: Double
          _tmpCaloriesBurned = _stmt.getDouble(_columnIndexOfCaloriesBurned)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpManualEntry: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManualEntry).toInt()
          _tmpManualEntry = _tmp != 0
          val _tmpActivityKind: String
          _tmpActivityKind = _stmt.getText(_columnIndexOfActivityKind)
          val _tmpMovingSec: Int
          _tmpMovingSec = _stmt.getLong(_columnIndexOfMovingSec).toInt()
          val _tmpSplitMarks: String
          _tmpSplitMarks = _stmt.getText(_columnIndexOfSplitMarks)
          val _tmpOriginalDistanceMeters: Double?
          if (_stmt.isNull(_columnIndexOfOriginalDistanceMeters)) {
            _tmpOriginalDistanceMeters = null
          } else {
            _tmpOriginalDistanceMeters = _stmt.getDouble(_columnIndexOfOriginalDistanceMeters)
          }
          val _tmpOriginalAvgPace: Double?
          if (_stmt.isNull(_columnIndexOfOriginalAvgPace)) {
            _tmpOriginalAvgPace = null
          } else {
            _tmpOriginalAvgPace = _stmt.getDouble(_columnIndexOfOriginalAvgPace)
          }
          val _tmpSavedAsWalk: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSavedAsWalk).toInt()
          _tmpSavedAsWalk = _tmp_1 != 0
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSegments: String
          _tmpSegments = _stmt.getText(_columnIndexOfSegments)
          val _tmpStepGapMeters: Double
          _tmpStepGapMeters = _stmt.getDouble(_columnIndexOfStepGapMeters)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = CardioSession(_tmpId,_tmpDate,_tmpType,_tmpDurationSec,_tmpDistanceMeters,_tmpSteps,_tmpAvgPace,_tmpCaloriesBurned,_tmpNotes,_tmpManualEntry,_tmpActivityKind,_tmpMovingSec,_tmpSplitMarks,_tmpOriginalDistanceMeters,_tmpOriginalAvgPace,_tmpSavedAsWalk,_tmpTitle,_tmpSegments,_tmpStepGapMeters,_tmpSyncId,_tmpUpdatedAt)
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
   * Flow form of getCardioSession. It emits null whenever the row is missing, so a collector
   * receives null after the session is deleted.
   */
  public override fun observeCardioSession(sessionId: Long): Flow<CardioSession?> {
    val _sql: String = "SELECT * FROM cardio_sessions WHERE id = ?"
    // The Flow watches the whole cardio_sessions table, so a change to any session, not only this
    // id, re-runs the query and may re-emit a value equal to the last one.
    return createFlow(__db, false, arrayOf("cardio_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfAvgPace: Int = getColumnIndexOrThrow(_stmt, "avgPace")
        val _columnIndexOfCaloriesBurned: Int = getColumnIndexOrThrow(_stmt, "caloriesBurned")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfManualEntry: Int = getColumnIndexOrThrow(_stmt, "manualEntry")
        val _columnIndexOfActivityKind: Int = getColumnIndexOrThrow(_stmt, "activityKind")
        val _columnIndexOfMovingSec: Int = getColumnIndexOrThrow(_stmt, "movingSec")
        val _columnIndexOfSplitMarks: Int = getColumnIndexOrThrow(_stmt, "splitMarks")
        val _columnIndexOfOriginalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "originalDistanceMeters")
        val _columnIndexOfOriginalAvgPace: Int = getColumnIndexOrThrow(_stmt, "originalAvgPace")
        val _columnIndexOfSavedAsWalk: Int = getColumnIndexOrThrow(_stmt, "savedAsWalk")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfStepGapMeters: Int = getColumnIndexOrThrow(_stmt, "stepGapMeters")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: CardioSession?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDurationSec: Int
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpAvgPace: Double
          _tmpAvgPace = _stmt.getDouble(_columnIndexOfAvgPace)
          val _tmpCaloriesBurned: Double
          _tmpCaloriesBurned = _stmt.getDouble(_columnIndexOfCaloriesBurned)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpManualEntry: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManualEntry).toInt()
          _tmpManualEntry = _tmp != 0
          val _tmpActivityKind: String
          _tmpActivityKind = _stmt.getText(_columnIndexOfActivityKind)
          val _tmpMovingSec: Int
          _tmpMovingSec = _stmt.getLong(_columnIndexOfMovingSec).toInt()
          val _tmpSplitMarks: String
          _tmpSplitMarks = _stmt.getText(_columnIndexOfSplitMarks)
          val _tmpOriginalDistanceMeters: Double?
          if (_stmt.isNull(_columnIndexOfOriginalDistanceMeters)) {
            _tmpOriginalDistanceMeters = null
          } else {
            _tmpOriginalDistanceMeters = _stmt.getDouble(_columnIndexOfOriginalDistanceMeters)
          }
          val _tmpOriginalAvgPace: Double?
          if (_stmt.isNull(_columnIndexOfOriginalAvgPace)) {
            _tmpOriginalAvgPace = null
          } else {
            _tmpOriginalAvgPace = _stmt.getDouble(_columnIndexOfOriginalAvgPace)
          }
          val _tmpSavedAsWalk: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSavedAsWalk).toInt()
          _tmpSavedAsWalk = _tmp_1 != 0
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSegments: String
          _tmpSegments = _stmt.getText(_columnIndexOfSegments)
          val _tmpStepGapMeters: Double
          _tmpStepGapMeters = _stmt.getDouble(_columnIndexOfStepGapMeters)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = CardioSession(_tmpId,_tmpDate,_tmpType,_tmpDurationSec,_tmpDistanceMeters,_tmpSteps,_tmpAvgPace,_tmpCaloriesBurned,_tmpNotes,_tmpManualEntry,_tmpActivityKind,_tmpMovingSec,_tmpSplitMarks,_tmpOriginalDistanceMeters,_tmpOriginalAvgPace,_tmpSavedAsWalk,_tmpTitle,_tmpSegments,_tmpStepGapMeters,_tmpSyncId,_tmpUpdatedAt)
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
   * Same query and row mapping as observeCardioSessions, but read once as a snapshot rather than
   * as a stream of updates.
   */
  public override suspend fun getAllCardioSessions(): List<CardioSession> {
    val _sql: String = "SELECT * FROM cardio_sessions ORDER BY date DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfAvgPace: Int = getColumnIndexOrThrow(_stmt, "avgPace")
        val _columnIndexOfCaloriesBurned: Int = getColumnIndexOrThrow(_stmt, "caloriesBurned")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfManualEntry: Int = getColumnIndexOrThrow(_stmt, "manualEntry")
        val _columnIndexOfActivityKind: Int = getColumnIndexOrThrow(_stmt, "activityKind")
        val _columnIndexOfMovingSec: Int = getColumnIndexOrThrow(_stmt, "movingSec")
        val _columnIndexOfSplitMarks: Int = getColumnIndexOrThrow(_stmt, "splitMarks")
        val _columnIndexOfOriginalDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "originalDistanceMeters")
        val _columnIndexOfOriginalAvgPace: Int = getColumnIndexOrThrow(_stmt, "originalAvgPace")
        val _columnIndexOfSavedAsWalk: Int = getColumnIndexOrThrow(_stmt, "savedAsWalk")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfStepGapMeters: Int = getColumnIndexOrThrow(_stmt, "stepGapMeters")
        val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<CardioSession> = mutableListOf()
        while (_stmt.step()) {
          val _item: CardioSession
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpDurationSec: Int
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpAvgPace: Double
          _tmpAvgPace = _stmt.getDouble(_columnIndexOfAvgPace)
          val _tmpCaloriesBurned: Double
          _tmpCaloriesBurned = _stmt.getDouble(_columnIndexOfCaloriesBurned)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpManualEntry: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfManualEntry).toInt()
          _tmpManualEntry = _tmp != 0
          val _tmpActivityKind: String
          _tmpActivityKind = _stmt.getText(_columnIndexOfActivityKind)
          val _tmpMovingSec: Int
          _tmpMovingSec = _stmt.getLong(_columnIndexOfMovingSec).toInt()
          val _tmpSplitMarks: String
          _tmpSplitMarks = _stmt.getText(_columnIndexOfSplitMarks)
          val _tmpOriginalDistanceMeters: Double?
          if (_stmt.isNull(_columnIndexOfOriginalDistanceMeters)) {
            _tmpOriginalDistanceMeters = null
          } else {
            _tmpOriginalDistanceMeters = _stmt.getDouble(_columnIndexOfOriginalDistanceMeters)
          }
          val _tmpOriginalAvgPace: Double?
          if (_stmt.isNull(_columnIndexOfOriginalAvgPace)) {
            _tmpOriginalAvgPace = null
          } else {
            _tmpOriginalAvgPace = _stmt.getDouble(_columnIndexOfOriginalAvgPace)
          }
          val _tmpSavedAsWalk: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSavedAsWalk).toInt()
          _tmpSavedAsWalk = _tmp_1 != 0
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSegments: String
          _tmpSegments = _stmt.getText(_columnIndexOfSegments)
          val _tmpStepGapMeters: Double
          _tmpStepGapMeters = _stmt.getDouble(_columnIndexOfStepGapMeters)
          val _tmpSyncId: String
          _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = CardioSession(_tmpId,_tmpDate,_tmpType,_tmpDurationSec,_tmpDistanceMeters,_tmpSteps,_tmpAvgPace,_tmpCaloriesBurned,_tmpNotes,_tmpManualEntry,_tmpActivityKind,_tmpMovingSec,_tmpSplitMarks,_tmpOriginalDistanceMeters,_tmpOriginalAvgPace,_tmpSavedAsWalk,_tmpTitle,_tmpSegments,_tmpStepGapMeters,_tmpSyncId,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only raw points already linked to a saved session through cardioSessionId. Points
   * whose cardioSessionId is still NULL are excluded, because NULL never equals the bound id.
   */
  public override suspend fun getRawPoints(sessionId: Long): List<RawRoutePoint> {
    val _sql: String = "SELECT * FROM raw_route_points WHERE cardioSessionId = ? ORDER BY timestamp"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfActiveSessionId: Int = getColumnIndexOrThrow(_stmt, "activeSessionId")
        val _columnIndexOfCardioSessionId: Int = getColumnIndexOrThrow(_stmt, "cardioSessionId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfAccepted: Int = getColumnIndexOrThrow(_stmt, "accepted")
        val _result: MutableList<RawRoutePoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: RawRoutePoint
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpActiveSessionId: Long
          _tmpActiveSessionId = _stmt.getLong(_columnIndexOfActiveSessionId)
          // cardioSessionId may be NULL; that is the state linkRawPoints fills in and
          // deleteUnlinkedRawPoints looks for.
          val _tmpCardioSessionId: Long?
          if (_stmt.isNull(_columnIndexOfCardioSessionId)) {
            _tmpCardioSessionId = null
          } else {
            _tmpCardioSessionId = _stmt.getLong(_columnIndexOfCardioSessionId)
          }
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLng: Double
          _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          val _tmpAccuracy: Float
          // Accuracy is read as a Double and narrowed to Float, so digits beyond Float precision
          // are dropped.
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpAccepted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAccepted).toInt()
          _tmpAccepted = _tmp != 0
          _item = RawRoutePoint(_tmpId,_tmpActiveSessionId,_tmpCardioSessionId,_tmpLat,_tmpLng,_tmpAccuracy,_tmpTimestamp,_tmpAccepted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the walk/run log of one active session in ascending ms order. An id with no rows
   * yields an empty list.
   */
  public override suspend fun getWalkRunLog(activeSessionId: Long): List<WalkRunLogEntry> {
    val _sql: String = "SELECT * FROM walk_run_log WHERE activeSessionId = ? ORDER BY ms"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, activeSessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfActiveSessionId: Int = getColumnIndexOrThrow(_stmt, "activeSessionId")
        val _columnIndexOfMs: Int = getColumnIndexOrThrow(_stmt, "ms")
        val _columnIndexOfMovingMs: Int = getColumnIndexOrThrow(_stmt, "movingMs")
        val _columnIndexOfMoving: Int = getColumnIndexOrThrow(_stmt, "moving")
        val _columnIndexOfMeters: Int = getColumnIndexOrThrow(_stmt, "meters")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfSpeeds: Int = getColumnIndexOrThrow(_stmt, "speeds")
        val _columnIndexOfGps: Int = getColumnIndexOrThrow(_stmt, "gps")
        val _columnIndexOfStepTimes: Int = getColumnIndexOrThrow(_stmt, "stepTimes")
        val _columnIndexOfStepDelays: Int = getColumnIndexOrThrow(_stmt, "stepDelays")
        val _columnIndexOfAccN: Int = getColumnIndexOrThrow(_stmt, "accN")
        val _columnIndexOfAccSum: Int = getColumnIndexOrThrow(_stmt, "accSum")
        val _columnIndexOfAccSumSq: Int = getColumnIndexOrThrow(_stmt, "accSumSq")
        val _columnIndexOfBatched: Int = getColumnIndexOrThrow(_stmt, "batched")
        val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfSpeedFromGps: Int = getColumnIndexOrThrow(_stmt, "speedFromGps")
        val _columnIndexOfCadence: Int = getColumnIndexOrThrow(_stmt, "cadence")
        val _columnIndexOfIntensity: Int = getColumnIndexOrThrow(_stmt, "intensity")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<WalkRunLogEntry> = mutableListOf()
        // Builds one WalkRunLogEntry per row, in ascending ms order.
        while (_stmt.step()) {
          val _item: WalkRunLogEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpActiveSessionId: Long
          _tmpActiveSessionId = _stmt.getLong(_columnIndexOfActiveSessionId)
          val _tmpMs: Long
          _tmpMs = _stmt.getLong(_columnIndexOfMs)
          val _tmpMovingMs: Long
          _tmpMovingMs = _stmt.getLong(_columnIndexOfMovingMs)
          val _tmpMoving: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMoving).toInt()
          // moving, batched and speedFromGps are integer-backed flags; any nonzero stored value
          // reads as true.
          _tmpMoving = _tmp != 0
          val _tmpMeters: Double
          _tmpMeters = _stmt.getDouble(_columnIndexOfMeters)
          // A NULL step count stays null instead of becoming 0, so callers can tell a missing
          // count from zero steps.
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          // speeds, gps, stepTimes and stepDelays are non-null text columns, and this method
          // passes their text through unparsed.
          val _tmpSpeeds: String
          _tmpSpeeds = _stmt.getText(_columnIndexOfSpeeds)
          val _tmpGps: String
          _tmpGps = _stmt.getText(_columnIndexOfGps)
          val _tmpStepTimes: String
          _tmpStepTimes = _stmt.getText(_columnIndexOfStepTimes)
          val _tmpStepDelays: String
          _tmpStepDelays = _stmt.getText(_columnIndexOfStepDelays)
          val _tmpAccN: Int
          _tmpAccN = _stmt.getLong(_columnIndexOfAccN).toInt()
          val _tmpAccSum: Double
          _tmpAccSum = _stmt.getDouble(_columnIndexOfAccSum)
          val _tmpAccSumSq: Double
          _tmpAccSumSq = _stmt.getDouble(_columnIndexOfAccSumSq)
          val _tmpBatched: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBatched).toInt()
          _tmpBatched = _tmp_1 != 0
          // manual, speed, cadence, intensity and kind are all optional, and each keeps NULL as
          // null through the isNull check.
          val _tmpManual: String?
          if (_stmt.isNull(_columnIndexOfManual)) {
            _tmpManual = null
          } else {
            _tmpManual = _stmt.getText(_columnIndexOfManual)
          }
          val _tmpSpeed: Double?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed)
          }
          val _tmpSpeedFromGps: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSpeedFromGps).toInt()
          _tmpSpeedFromGps = _tmp_2 != 0
          val _tmpCadence: Double?
          if (_stmt.isNull(_columnIndexOfCadence)) {
            _tmpCadence = null
          } else {
            _tmpCadence = _stmt.getDouble(_columnIndexOfCadence)
          }
          val _tmpIntensity: Double?
          if (_stmt.isNull(_columnIndexOfIntensity)) {
            _tmpIntensity = null
          } else {
            _tmpIntensity = _stmt.getDouble(_columnIndexOfIntensity)
          }
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          // Positional arguments follow WalkRunLogEntry's constructor order. getLastWalkRunLog
          // builds the same object the same way, so both calls must change together.
          _item = WalkRunLogEntry(_tmpId,_tmpActiveSessionId,_tmpMs,_tmpMovingMs,_tmpMoving,_tmpMeters,_tmpSteps,_tmpSpeeds,_tmpGps,_tmpStepTimes,_tmpStepDelays,_tmpAccN,_tmpAccSum,_tmpAccSumSq,_tmpBatched,_tmpManual,_tmpSpeed,_tmpSpeedFromGps,_tmpCadence,_tmpIntensity,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every row of walk_run_log across all active sessions, ordered by ms, with no session
   * filter. After keepOnlyWalkRunLog(id) has run, only that id's rows remain, so the result is
   * then that one session's log.
   */
  public override suspend fun getLastWalkRunLog(): List<WalkRunLogEntry> {
    val _sql: String = "SELECT * FROM walk_run_log ORDER BY ms"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfActiveSessionId: Int = getColumnIndexOrThrow(_stmt, "activeSessionId")
        val _columnIndexOfMs: Int = getColumnIndexOrThrow(_stmt, "ms")
        val _columnIndexOfMovingMs: Int = getColumnIndexOrThrow(_stmt, "movingMs")
        val _columnIndexOfMoving: Int = getColumnIndexOrThrow(_stmt, "moving")
        val _columnIndexOfMeters: Int = getColumnIndexOrThrow(_stmt, "meters")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfSpeeds: Int = getColumnIndexOrThrow(_stmt, "speeds")
        val _columnIndexOfGps: Int = getColumnIndexOrThrow(_stmt, "gps")
        val _columnIndexOfStepTimes: Int = getColumnIndexOrThrow(_stmt, "stepTimes")
        val _columnIndexOfStepDelays: Int = getColumnIndexOrThrow(_stmt, "stepDelays")
        val _columnIndexOfAccN: Int = getColumnIndexOrThrow(_stmt, "accN")
        val _columnIndexOfAccSum: Int = getColumnIndexOrThrow(_stmt, "accSum")
        val _columnIndexOfAccSumSq: Int = getColumnIndexOrThrow(_stmt, "accSumSq")
        val _columnIndexOfBatched: Int = getColumnIndexOrThrow(_stmt, "batched")
        val _columnIndexOfManual: Int = getColumnIndexOrThrow(_stmt, "manual")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfSpeedFromGps: Int = getColumnIndexOrThrow(_stmt, "speedFromGps")
        val _columnIndexOfCadence: Int = getColumnIndexOrThrow(_stmt, "cadence")
        val _columnIndexOfIntensity: Int = getColumnIndexOrThrow(_stmt, "intensity")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<WalkRunLogEntry> = mutableListOf()
        while (_stmt.step()) {
          val _item: WalkRunLogEntry
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpActiveSessionId: Long
          _tmpActiveSessionId = _stmt.getLong(_columnIndexOfActiveSessionId)
          val _tmpMs: Long
          _tmpMs = _stmt.getLong(_columnIndexOfMs)
          val _tmpMovingMs: Long
          _tmpMovingMs = _stmt.getLong(_columnIndexOfMovingMs)
          val _tmpMoving: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfMoving).toInt()
          _tmpMoving = _tmp != 0
          val _tmpMeters: Double
          _tmpMeters = _stmt.getDouble(_columnIndexOfMeters)
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          val _tmpSpeeds: String
          _tmpSpeeds = _stmt.getText(_columnIndexOfSpeeds)
          val _tmpGps: String
          _tmpGps = _stmt.getText(_columnIndexOfGps)
          val _tmpStepTimes: String
          _tmpStepTimes = _stmt.getText(_columnIndexOfStepTimes)
          val _tmpStepDelays: String
          _tmpStepDelays = _stmt.getText(_columnIndexOfStepDelays)
          val _tmpAccN: Int
          _tmpAccN = _stmt.getLong(_columnIndexOfAccN).toInt()
          val _tmpAccSum: Double
          _tmpAccSum = _stmt.getDouble(_columnIndexOfAccSum)
          val _tmpAccSumSq: Double
          _tmpAccSumSq = _stmt.getDouble(_columnIndexOfAccSumSq)
          val _tmpBatched: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfBatched).toInt()
          _tmpBatched = _tmp_1 != 0
          val _tmpManual: String?
          if (_stmt.isNull(_columnIndexOfManual)) {
            _tmpManual = null
          } else {
            _tmpManual = _stmt.getText(_columnIndexOfManual)
          }
          val _tmpSpeed: Double?
          if (_stmt.isNull(_columnIndexOfSpeed)) {
            _tmpSpeed = null
          } else {
            _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed)
          }
          val _tmpSpeedFromGps: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfSpeedFromGps).toInt()
          _tmpSpeedFromGps = _tmp_2 != 0
          val _tmpCadence: Double?
          if (_stmt.isNull(_columnIndexOfCadence)) {
            _tmpCadence = null
          } else {
            _tmpCadence = _stmt.getDouble(_columnIndexOfCadence)
          }
          val _tmpIntensity: Double?
          if (_stmt.isNull(_columnIndexOfIntensity)) {
            _tmpIntensity = null
          } else {
            _tmpIntensity = _stmt.getDouble(_columnIndexOfIntensity)
          }
          val _tmpKind: String?
          if (_stmt.isNull(_columnIndexOfKind)) {
            _tmpKind = null
          } else {
            _tmpKind = _stmt.getText(_columnIndexOfKind)
          }
          _item = WalkRunLogEntry(_tmpId,_tmpActiveSessionId,_tmpMs,_tmpMovingMs,_tmpMoving,_tmpMeters,_tmpSteps,_tmpSpeeds,_tmpGps,_tmpStepTimes,_tmpStepDelays,_tmpAccN,_tmpAccSum,_tmpAccSumSq,_tmpBatched,_tmpManual,_tmpSpeed,_tmpSpeedFromGps,_tmpCadence,_tmpIntensity,_tmpKind)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Route points of a saved session in ascending timestamp order. Rows carrying any other
   * cardioSessionId are not returned.
   */
  public override suspend fun getRoutePointsForSession(sessionId: Long): List<RoutePoint> {
    val _sql: String = "SELECT * FROM route_points WHERE cardioSessionId = ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCardioSessionId: Int = getColumnIndexOrThrow(_stmt, "cardioSessionId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _result: MutableList<RoutePoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: RoutePoint
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCardioSessionId: Long
          _tmpCardioSessionId = _stmt.getLong(_columnIndexOfCardioSessionId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLng: Double
          _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          // RoutePoint takes cardioSessionId as non-null, unlike RawRoutePoint, where it may be
          // null.
          _item = RoutePoint(_tmpId,_tmpCardioSessionId,_tmpLat,_tmpLng,_tmpTimestamp,_tmpSteps)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) yields exactly one row even on an empty table, so the else branch returning 0 only
   * guards an empty result set.
   */
  public override suspend fun countSessions(): Int {
    val _sql: String = "SELECT COUNT(*) FROM cardio_sessions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the single COUNT value; an empty table gives 0, narrowed from Long to
          // Int.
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

  /**
   * Counts sessions whose type equals the bound text; a type that no row has yields 0.
   */
  public override suspend fun countSessionsByType(type: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM cardio_sessions WHERE type = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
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

  /**
   * Has no ORDER BY, so the dates come back in whatever order SQLite scans them. Duplicate dates
   * are kept, one entry per session.
   */
  public override suspend fun getAllCardioSessionDates(): List<Long> {
    val _sql: String = "SELECT date FROM cardio_sessions"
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

  public override suspend fun getTotalOutdoorDistance(): Double? {
    // The 'outdoor' literal must match the stored type exactly; sessions of any other type are
    // left out of the sum.
    val _sql: String = "SELECT SUM(distanceMeters) FROM cardio_sessions WHERE type = 'outdoor'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Double?
        if (_stmt.step()) {
          val _tmp: Double?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getDouble(0)
          }
          _result = _tmp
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
   * Returns the lowest positive avgPace among outdoor sessions other than excludeId. For example,
   * with other sessions' paces 0, 5.5 and 6.0, the 0 is dropped by avgPace > 0 and the result is
   * 5.5. If no row qualifies, MIN yields NULL and the method returns null.
   */
  public override suspend fun getBestPaceExcluding(excludeId: Long): Double? {
    val _sql: String = "SELECT MIN(avgPace) FROM cardio_sessions WHERE type = 'outdoor' AND id != ? AND avgPace > 0"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, excludeId)
        val _result: Double?
        if (_stmt.step()) {
          val _tmp: Double?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getDouble(0)
          }
          _result = _tmp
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
   * For each session with date in [startInclusive, endExclusive), returns movingSec when it is
   * positive and durationSec otherwise. For example, movingSec 0 with durationSec 1800 gives 1800,
   * and movingSec 1500 with durationSec 1800 gives 1500. Because the range is half-open,
   * consecutive ranges that share a boundary never count a session twice.
   */
  public override suspend fun activeSecondsInRange(startInclusive: Long, endExclusive: Long): List<Int> {
    val _sql: String =
        "SELECT CASE WHEN movingSec > 0 THEN movingSec ELSE durationSec END FROM cardio_sessions WHERE date >= ? AND date < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are bound in the order they appear in the SQL: 1 is the inclusive start and
        // 2 the exclusive end.
        _stmt.bindLong(_argIndex, startInclusive)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endExclusive)
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item: Int
          val _tmp: Int
          // Each value is narrowed from Long to Int, one list entry per matching session, in no
          // guaranteed order.
          _tmp = _stmt.getLong(0).toInt()
          _item = _tmp
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts sessions of one type inside the half-open date range. Placeholder 1 takes the type, and
   * 2 and 3 take the bounds.
   */
  public override suspend fun countSessionsByTypeInRange(
    type: String,
    startInclusive: Long,
    endExclusive: Long,
  ): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM cardio_sessions WHERE type = ? AND date >= ? AND date < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindLong(_argIndex, startInclusive)
        _argIndex = 3
        _stmt.bindLong(_argIndex, endExclusive)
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

  /**
   * COALESCE turns the NULL that SUM gives for an empty range into 0, so the method returns 0.0
   * instead of needing a nullable result.
   */
  public override suspend fun sumOutdoorCaloriesInRange(startInclusive: Long, endExclusive: Long): Double {
    val _sql: String =
        "SELECT COALESCE(SUM(caloriesBurned), 0) FROM cardio_sessions WHERE type = 'outdoor' AND date >= ? AND date < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, startInclusive)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endExclusive)
        val _result: Double
        if (_stmt.step()) {
          // No isNull check is needed here, because COALESCE guarantees a number.
          _result = _stmt.getDouble(0)
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sums steps, distance and calories over the half-open range into one CardioAggregate. Each sum
   * is wrapped in COALESCE, so an empty range gives 0, 0.0 and 0.0.
   */
  public override suspend fun getAggregateInRange(startInclusive: Long, endExclusive: Long): CardioAggregate {
    val _sql: String =
        "SELECT COALESCE(SUM(steps), 0) AS steps, COALESCE(SUM(distanceMeters), 0) AS distanceMeters, COALESCE(SUM(caloriesBurned), 0) AS caloriesBurned FROM cardio_sessions WHERE date >= ? AND date < ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, startInclusive)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endExclusive)
        // Result columns are read by fixed position because the SELECT lists them explicitly.
        // Reordering the SELECT list requires changing these indexes to match.
        val _columnIndexOfSteps: Int = 0
        val _columnIndexOfDistanceMeters: Int = 1
        val _columnIndexOfCaloriesBurned: Int = 2
        val _result: CardioAggregate
        if (_stmt.step()) {
          val _tmpSteps: Int
          // Summed steps are narrowed to Int; a total above Int.MAX_VALUE would wrap to a negative
          // number.
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpCaloriesBurned: Double
          _tmpCaloriesBurned = _stmt.getDouble(_columnIndexOfCaloriesBurned)
          _result = CardioAggregate(_tmpSteps,_tmpDistanceMeters,_tmpCaloriesBurned)
        } else {
          // An aggregate query without GROUP BY yields one row even over no data, so this branch
          // is reached only if no row comes back at all.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.obdero.fitnessapp.`data`.CardioAggregate'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same three COALESCE sums as getAggregateInRange, taken over every session with no date filter.
   */
  public override suspend fun getLifetimeAggregate(): CardioAggregate {
    val _sql: String =
        "SELECT COALESCE(SUM(steps), 0) AS steps, COALESCE(SUM(distanceMeters), 0) AS distanceMeters, COALESCE(SUM(caloriesBurned), 0) AS caloriesBurned FROM cardio_sessions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      val _columnIndexOfSteps: Int = 0
      val _columnIndexOfDistanceMeters: Int = 1
      val _columnIndexOfCaloriesBurned: Int = 2
      try {
        val _result: CardioAggregate
        if (_stmt.step()) {
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpCaloriesBurned: Double
          _tmpCaloriesBurned = _stmt.getDouble(_columnIndexOfCaloriesBurned)
          _result = CardioAggregate(_tmpSteps,_tmpDistanceMeters,_tmpCaloriesBurned)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.obdero.fitnessapp.`data`.CardioAggregate'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks the newest session whose state is not 'ENDED', choosing the highest id. If several are
   * unfinished, only the one with the largest id is returned; getUnfinishedSessionCount reports
   * how many there are.
   */
  public override suspend fun getUnfinishedSession(): ActiveOutdoorSession? {
    val _sql: String =
        "SELECT * FROM active_outdoor_sessions WHERE state != 'ENDED' ORDER BY id DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPauseReason: Int = getColumnIndexOrThrow(_stmt, "pauseReason")
        val _columnIndexOfStartTimeMillis: Int = getColumnIndexOrThrow(_stmt, "startTimeMillis")
        val _columnIndexOfTotalPausedMillis: Int = getColumnIndexOrThrow(_stmt, "totalPausedMillis")
        val _columnIndexOfLastPauseStartMillis: Int = getColumnIndexOrThrow(_stmt, "lastPauseStartMillis")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfStepBaseline: Int = getColumnIndexOrThrow(_stmt, "stepBaseline")
        val _columnIndexOfSessionSteps: Int = getColumnIndexOrThrow(_stmt, "sessionSteps")
        val _columnIndexOfCalories: Int = getColumnIndexOrThrow(_stmt, "calories")
        val _columnIndexOfRunningMeters: Int = getColumnIndexOrThrow(_stmt, "runningMeters")
        val _columnIndexOfMovingMillis: Int = getColumnIndexOrThrow(_stmt, "movingMillis")
        val _columnIndexOfSplitMarks: Int = getColumnIndexOrThrow(_stmt, "splitMarks")
        val _columnIndexOfLastHeartbeatMillis: Int = getColumnIndexOrThrow(_stmt, "lastHeartbeatMillis")
        val _columnIndexOfActivityKind: Int = getColumnIndexOrThrow(_stmt, "activityKind")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfStepGapMeters: Int = getColumnIndexOrThrow(_stmt, "stepGapMeters")
        val _result: ActiveOutdoorSession?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          // pauseReason and lastPauseStartMillis are nullable and stay null when unset.
          val _tmpPauseReason: String?
          if (_stmt.isNull(_columnIndexOfPauseReason)) {
            _tmpPauseReason = null
          } else {
            _tmpPauseReason = _stmt.getText(_columnIndexOfPauseReason)
          }
          val _tmpStartTimeMillis: Long
          _tmpStartTimeMillis = _stmt.getLong(_columnIndexOfStartTimeMillis)
          val _tmpTotalPausedMillis: Long
          // totalPausedMillis is read without a null check, so a NULL stored there would come back
          // as 0.
          _tmpTotalPausedMillis = _stmt.getLong(_columnIndexOfTotalPausedMillis)
          val _tmpLastPauseStartMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastPauseStartMillis)) {
            _tmpLastPauseStartMillis = null
          } else {
            _tmpLastPauseStartMillis = _stmt.getLong(_columnIndexOfLastPauseStartMillis)
          }
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          // stepBaseline is nullable; when present it is read as a Double and narrowed to Float.
          val _tmpStepBaseline: Float?
          if (_stmt.isNull(_columnIndexOfStepBaseline)) {
            _tmpStepBaseline = null
          } else {
            _tmpStepBaseline = _stmt.getDouble(_columnIndexOfStepBaseline).toFloat()
          }
          val _tmpSessionSteps: Int
          _tmpSessionSteps = _stmt.getLong(_columnIndexOfSessionSteps).toInt()
          val _tmpCalories: Double
          _tmpCalories = _stmt.getDouble(_columnIndexOfCalories)
          val _tmpRunningMeters: Double
          _tmpRunningMeters = _stmt.getDouble(_columnIndexOfRunningMeters)
          val _tmpMovingMillis: Long
          _tmpMovingMillis = _stmt.getLong(_columnIndexOfMovingMillis)
          val _tmpSplitMarks: String
          _tmpSplitMarks = _stmt.getText(_columnIndexOfSplitMarks)
          val _tmpLastHeartbeatMillis: Long
          // lastHeartbeatMillis is read without a null check, unlike lastPauseStartMillis, so a
          // NULL stored there would read as 0.
          _tmpLastHeartbeatMillis = _stmt.getLong(_columnIndexOfLastHeartbeatMillis)
          val _tmpActivityKind: String
          _tmpActivityKind = _stmt.getText(_columnIndexOfActivityKind)
          val _tmpSegments: String
          _tmpSegments = _stmt.getText(_columnIndexOfSegments)
          val _tmpStepGapMeters: Double
          _tmpStepGapMeters = _stmt.getDouble(_columnIndexOfStepGapMeters)
          // Positional arguments follow ActiveOutdoorSession's constructor order.
          // observeUnfinishedSession builds the same object and must change together with this
          // call.
          _result = ActiveOutdoorSession(_tmpId,_tmpState,_tmpPauseReason,_tmpStartTimeMillis,_tmpTotalPausedMillis,_tmpLastPauseStartMillis,_tmpDistanceMeters,_tmpStepBaseline,_tmpSessionSteps,_tmpCalories,_tmpRunningMeters,_tmpMovingMillis,_tmpSplitMarks,_tmpLastHeartbeatMillis,_tmpActivityKind,_tmpSegments,_tmpStepGapMeters)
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
   * Flow form of getUnfinishedSession that re-runs whenever active_outdoor_sessions changes.
   * Setting the state to 'ENDED' or deleting the row makes it emit null when no other unfinished
   * session remains.
   */
  public override fun observeUnfinishedSession(): Flow<ActiveOutdoorSession?> {
    val _sql: String =
        "SELECT * FROM active_outdoor_sessions WHERE state != 'ENDED' ORDER BY id DESC LIMIT 1"
    // Only active_outdoor_sessions is watched, so inserting active route points or log entries
    // does not re-emit.
    return createFlow(__db, false, arrayOf("active_outdoor_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfPauseReason: Int = getColumnIndexOrThrow(_stmt, "pauseReason")
        val _columnIndexOfStartTimeMillis: Int = getColumnIndexOrThrow(_stmt, "startTimeMillis")
        val _columnIndexOfTotalPausedMillis: Int = getColumnIndexOrThrow(_stmt, "totalPausedMillis")
        val _columnIndexOfLastPauseStartMillis: Int = getColumnIndexOrThrow(_stmt, "lastPauseStartMillis")
        val _columnIndexOfDistanceMeters: Int = getColumnIndexOrThrow(_stmt, "distanceMeters")
        val _columnIndexOfStepBaseline: Int = getColumnIndexOrThrow(_stmt, "stepBaseline")
        val _columnIndexOfSessionSteps: Int = getColumnIndexOrThrow(_stmt, "sessionSteps")
        val _columnIndexOfCalories: Int = getColumnIndexOrThrow(_stmt, "calories")
        val _columnIndexOfRunningMeters: Int = getColumnIndexOrThrow(_stmt, "runningMeters")
        val _columnIndexOfMovingMillis: Int = getColumnIndexOrThrow(_stmt, "movingMillis")
        val _columnIndexOfSplitMarks: Int = getColumnIndexOrThrow(_stmt, "splitMarks")
        val _columnIndexOfLastHeartbeatMillis: Int = getColumnIndexOrThrow(_stmt, "lastHeartbeatMillis")
        val _columnIndexOfActivityKind: Int = getColumnIndexOrThrow(_stmt, "activityKind")
        val _columnIndexOfSegments: Int = getColumnIndexOrThrow(_stmt, "segments")
        val _columnIndexOfStepGapMeters: Int = getColumnIndexOrThrow(_stmt, "stepGapMeters")
        val _result: ActiveOutdoorSession?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpPauseReason: String?
          if (_stmt.isNull(_columnIndexOfPauseReason)) {
            _tmpPauseReason = null
          } else {
            _tmpPauseReason = _stmt.getText(_columnIndexOfPauseReason)
          }
          val _tmpStartTimeMillis: Long
          _tmpStartTimeMillis = _stmt.getLong(_columnIndexOfStartTimeMillis)
          val _tmpTotalPausedMillis: Long
          _tmpTotalPausedMillis = _stmt.getLong(_columnIndexOfTotalPausedMillis)
          val _tmpLastPauseStartMillis: Long?
          if (_stmt.isNull(_columnIndexOfLastPauseStartMillis)) {
            _tmpLastPauseStartMillis = null
          } else {
            _tmpLastPauseStartMillis = _stmt.getLong(_columnIndexOfLastPauseStartMillis)
          }
          val _tmpDistanceMeters: Double
          _tmpDistanceMeters = _stmt.getDouble(_columnIndexOfDistanceMeters)
          val _tmpStepBaseline: Float?
          if (_stmt.isNull(_columnIndexOfStepBaseline)) {
            _tmpStepBaseline = null
          } else {
            _tmpStepBaseline = _stmt.getDouble(_columnIndexOfStepBaseline).toFloat()
          }
          val _tmpSessionSteps: Int
          _tmpSessionSteps = _stmt.getLong(_columnIndexOfSessionSteps).toInt()
          val _tmpCalories: Double
          _tmpCalories = _stmt.getDouble(_columnIndexOfCalories)
          val _tmpRunningMeters: Double
          _tmpRunningMeters = _stmt.getDouble(_columnIndexOfRunningMeters)
          val _tmpMovingMillis: Long
          _tmpMovingMillis = _stmt.getLong(_columnIndexOfMovingMillis)
          val _tmpSplitMarks: String
          _tmpSplitMarks = _stmt.getText(_columnIndexOfSplitMarks)
          val _tmpLastHeartbeatMillis: Long
          _tmpLastHeartbeatMillis = _stmt.getLong(_columnIndexOfLastHeartbeatMillis)
          val _tmpActivityKind: String
          _tmpActivityKind = _stmt.getText(_columnIndexOfActivityKind)
          val _tmpSegments: String
          _tmpSegments = _stmt.getText(_columnIndexOfSegments)
          val _tmpStepGapMeters: Double
          _tmpStepGapMeters = _stmt.getDouble(_columnIndexOfStepGapMeters)
          _result = ActiveOutdoorSession(_tmpId,_tmpState,_tmpPauseReason,_tmpStartTimeMillis,_tmpTotalPausedMillis,_tmpLastPauseStartMillis,_tmpDistanceMeters,_tmpStepBaseline,_tmpSessionSteps,_tmpCalories,_tmpRunningMeters,_tmpMovingMillis,_tmpSplitMarks,_tmpLastHeartbeatMillis,_tmpActivityKind,_tmpSegments,_tmpStepGapMeters)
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
   * Counts every session whose state is not 'ENDED'. A value above 1 means more than one session
   * is unfinished, even though getUnfinishedSession returns only one of them.
   */
  public override suspend fun getUnfinishedSessionCount(): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM active_outdoor_sessions WHERE state != 'ENDED'"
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

  /**
   * Live route points of one active session in ascending timestamp order; an id with no points
   * yields an empty list.
   */
  public override suspend fun getActiveRoutePoints(sessionId: Long): List<ActiveRoutePoint> {
    val _sql: String =
        "SELECT * FROM active_route_points WHERE sessionId = ? ORDER BY timestamp ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _result: MutableList<ActiveRoutePoint> = mutableListOf()
        while (_stmt.step()) {
          val _item: ActiveRoutePoint
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpSessionId: Long
          _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLng: Double
          _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpAccuracy: Float
          // Accuracy is narrowed from Double to Float, as in getRawPoints.
          _tmpAccuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat()
          val _tmpSteps: Int?
          if (_stmt.isNull(_columnIndexOfSteps)) {
            _tmpSteps = null
          } else {
            _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          }
          _item = ActiveRoutePoint(_tmpId,_tmpSessionId,_tmpLat,_tmpLng,_tmpTimestamp,_tmpAccuracy,_tmpSteps)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates only the notes column. If no row has the id, nothing changes and no error is raised,
   * so the Unit result cannot tell the caller whether a row was updated.
   */
  public override suspend fun updateNotes(sessionId: Long, notes: String) {
    val _sql: String = "UPDATE cardio_sessions SET notes = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, notes)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sessionId)
        // step executes the UPDATE. It returns false because an UPDATE produces no rows, and that
        // value is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Attaches every still-unlinked raw point of an active session to the saved cardio session. The
   * IS NULL condition leaves points already linked elsewhere untouched, so repeating the call with
   * the same ids changes nothing further.
   */
  public override suspend fun linkRawPoints(activeSessionId: Long, cardioSessionId: Long) {
    val _sql: String =
        "UPDATE raw_route_points SET cardioSessionId = ? WHERE activeSessionId = ? AND cardioSessionId IS NULL"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // cardioSessionId is bound first because the SET placeholder comes before the WHERE
        // placeholder in the SQL, which is the reverse of the method's parameter order.
        _stmt.bindLong(_argIndex, cardioSessionId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, activeSessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the raw points of an active session that were never linked. Run it after linkRawPoints
   * to drop leftovers; calling it first would delete the same points linkRawPoints would have
   * attached.
   */
  public override suspend fun deleteUnlinkedRawPoints(activeSessionId: Long) {
    val _sql: String =
        "DELETE FROM raw_route_points WHERE activeSessionId = ? AND cardioSessionId IS NULL"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, activeSessionId)
        // step runs the DELETE, and the number of removed rows is not reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the log rows of every other active session and keeps only those of activeSessionId.
   * Passing an id that has no rows empties the table.
   */
  public override suspend fun keepOnlyWalkRunLog(activeSessionId: Long) {
    val _sql: String = "DELETE FROM walk_run_log WHERE activeSessionId != ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, activeSessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates only caloriesBurned and leaves the other columns as stored. An id with no matching row
   * means no change and no error.
   */
  public override suspend fun updateCalories(sessionId: Long, kcal: Double) {
    val _sql: String = "UPDATE cardio_sessions SET caloriesBurned = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindDouble(_argIndex, kcal)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the active session row by id. This statement targets only active_outdoor_sessions;
   * deleteActiveRoutePoints clears that session's active_route_points rows.
   */
  public override suspend fun deleteActiveSession(sessionId: Long) {
    val _sql: String = "DELETE FROM active_outdoor_sessions WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, sessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears all live route points of one active session; an id with no points deletes nothing.
   */
  public override suspend fun deleteActiveRoutePoints(sessionId: Long) {
    val _sql: String = "DELETE FROM active_route_points WHERE sessionId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, sessionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns an empty list because every column here is read directly as a primitive or a String,
   * nullable or not, so this DAO needs no type converters.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
