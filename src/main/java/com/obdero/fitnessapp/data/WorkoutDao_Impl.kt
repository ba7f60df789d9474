/*
 * Stores and reads workout sessions and their exercise sets through a Room database, implementing
 * the WorkoutDao interface. Writes go through six adapters built once in init, and each adapter
 * pairs one fixed SQL statement with a bind routine. Every write runs inside performSuspending as
 * a non-read-only transaction. One-shot reads prepare a statement, map each row to a
 * WorkoutSession or ExerciseSet by column index, and close the statement in finally. The observe
 * methods wrap the same kind of read in createFlow, which runs it again whenever one of the listed
 * tables changes. Reads that pair sessions with their sets first collect session ids, then load
 * every matching set with a single IN query in a private helper and attach the sets to their
 * sessions.
 */
package com.obdero.fitnessapp.data

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Holds one RoomDatabase and six statement adapters. All of them are vals set in init, so every
 * method of the instance shares the same database and the same adapter objects.
 */
@Suppress("ClassName", "REDUNDANT_PROJECTION", "SameParameterValue", "LocalVariableName", "UNCHECKED_CAST",
        "RemoveRedundantQualifierName", "UNUSED_ANONYMOUS_PARAMETER")
public class WorkoutDao_Impl(
    __db: RoomDatabase,
) : WorkoutDao {
    /**
     * Every call runs against this database: performSuspending and createFlow take it to get a
     * connection and, for writes, a transaction.
     */
    private val __db: RoomDatabase

    /**
     * The SQL in each insert adapter and its bind routine must stay in step, because parameter n
     * of the query is filled by the bind call for index n.
     */
    private val __insertAdapterOfWorkoutSession: EntityInsertAdapter<WorkoutSession>

    private val __insertAdapterOfExerciseSet: EntityInsertAdapter<ExerciseSet>

    /**
     * The delete adapters match on id alone, so the other fields of the entity passed in are
     * ignored. An entity whose id is not in the table deletes nothing and does not throw.
     */
    private val __deleteAdapterOfWorkoutSession: EntityDeleteOrUpdateAdapter<WorkoutSession>

    private val __deleteAdapterOfExerciseSet: EntityDeleteOrUpdateAdapter<ExerciseSet>

    /**
     * The update adapters rewrite every column of the row whose id equals the entity's id. A row
     * that matches nothing changes nothing and raises no error.
     */
    private val __updateAdapterOfWorkoutSession: EntityDeleteOrUpdateAdapter<WorkoutSession>

    private val __updateAdapterOfExerciseSet: EntityDeleteOrUpdateAdapter<ExerciseSet>
    init {
        this.__db = __db
        // The sessions insert query lists six columns and six parameters, and the bind calls below
        // fill them in that same order.
        this.__insertAdapterOfWorkoutSession = object : EntityInsertAdapter<WorkoutSession>() {
            // nullif(?, 0) turns an id of 0 into NULL, so the database assigns a fresh key. An
            // entity whose id already exists breaks the primary key, and OR ABORT then makes the
            // call throw and write nothing.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `workout_sessions` (`id`,`date`,`notes`,`durationSec`,`syncId`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?)"

            // The parameter order follows the column list in createQuery, with id first so that it
            // reaches nullif. notes and syncId are bound with bindText and have no null branch,
            // unlike the nullable fields of ExerciseSet.
            protected override fun bind(statement: SQLiteStatement, entity: WorkoutSession) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.date)
                statement.bindText(3, entity.notes)
                statement.bindLong(4, entity.durationSec.toLong())
                statement.bindText(5, entity.syncId)
                statement.bindLong(6, entity.updatedAt)
            }
        }
        // The same id rule as for sessions applies: an ExerciseSet with id 0 gets a fresh key.
        // sessionId is stored exactly as given, and this adapter does not check it.
        this.__insertAdapterOfExerciseSet = object : EntityInsertAdapter<ExerciseSet>() {
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `exercise_sets` (`id`,`sessionId`,`exerciseName`,`weight`,`reps`,`setNumber`,`exerciseId`,`durationSec`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

            // weight, exerciseId and durationSec are nullable, so each one is copied to a local
            // and bound either as NULL or as its value. reps and setNumber are Ints widened with
            // toLong. For example, weight null and reps 8 bind NULL at 4 and 8 at 5.
            protected override fun bind(statement: SQLiteStatement, entity: ExerciseSet) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.sessionId)
                statement.bindText(3, entity.exerciseName)
                val _tmpWeight: Double? = entity.weight
                if (_tmpWeight == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindDouble(4, _tmpWeight)
                }
                statement.bindLong(5, entity.reps.toLong())
                statement.bindLong(6, entity.setNumber.toLong())
                val _tmpExerciseId: String? = entity.exerciseId
                if (_tmpExerciseId == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpExerciseId)
                }
                val _tmpDurationSec: Int? = entity.durationSec
                if (_tmpDurationSec == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, _tmpDurationSec.toLong())
                }
            }
        }
        // Only id is bound, matching the single parameter in the WHERE clause.
        this.__deleteAdapterOfWorkoutSession = object : EntityDeleteOrUpdateAdapter<WorkoutSession>() {
            protected override fun createQuery(): String = "DELETE FROM `workout_sessions` WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: WorkoutSession) {
                statement.bindLong(1, entity.id)
            }
        }
        this.__deleteAdapterOfExerciseSet = object : EntityDeleteOrUpdateAdapter<ExerciseSet>() {
            protected override fun createQuery(): String = "DELETE FROM `exercise_sets` WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: ExerciseSet) {
                statement.bindLong(1, entity.id)
            }
        }
        // With OR ABORT, a constraint violation while rewriting the row makes the statement throw
        // and leaves the row as it was.
        this.__updateAdapterOfWorkoutSession = object : EntityDeleteOrUpdateAdapter<WorkoutSession>() {
            protected override fun createQuery(): String = "UPDATE OR ABORT `workout_sessions` SET `id` = ?,`date` = ?,`notes` = ?,`durationSec` = ?,`syncId` = ?,`updatedAt` = ? WHERE `id` = ?"

            protected override fun bind(statement: SQLiteStatement, entity: WorkoutSession) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.date)
                statement.bindText(3, entity.notes)
                statement.bindLong(4, entity.durationSec.toLong())
                statement.bindText(5, entity.syncId)
                statement.bindLong(6, entity.updatedAt)
                // Parameter 7 is the WHERE id, and it holds the same value as parameter 1. The row
                // is found and rewritten under its current key, so the key itself never changes
                // here.
                statement.bindLong(7, entity.id)
            }
        }
        this.__updateAdapterOfExerciseSet = object : EntityDeleteOrUpdateAdapter<ExerciseSet>() {
            protected override fun createQuery(): String = "UPDATE OR ABORT `exercise_sets` SET `id` = ?,`sessionId` = ?,`exerciseName` = ?,`weight` = ?,`reps` = ?,`setNumber` = ?,`exerciseId` = ?,`durationSec` = ? WHERE `id` = ?"

            // Parameters 1 to 8 use the same bind sequence as the sets insert adapter, including
            // explicit NULLs for weight, exerciseId and durationSec.
            protected override fun bind(statement: SQLiteStatement, entity: ExerciseSet) {
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.sessionId)
                statement.bindText(3, entity.exerciseName)
                val _tmpWeight: Double? = entity.weight
                if (_tmpWeight == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindDouble(4, _tmpWeight)
                }
                statement.bindLong(5, entity.reps.toLong())
                statement.bindLong(6, entity.setNumber.toLong())
                val _tmpExerciseId: String? = entity.exerciseId
                if (_tmpExerciseId == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpExerciseId)
                }
                val _tmpDurationSec: Int? = entity.durationSec
                if (_tmpDurationSec == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, _tmpDurationSec.toLong())
                }
                // Parameter 9 is the WHERE id. It repeats entity.id, so the set keeps its key.
                statement.bindLong(9, entity.id)
            }
        }
    }

    /**
     * Returns the row id of the new row, read by insertAndReturnId on the transaction's
     * connection. When session.id is 0, this is the key the database chose.
     */
    public override suspend fun insertSession(session: WorkoutSession): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfWorkoutSession.insertAndReturnId(_connection, session)
        _result
    }

    /**
     * Works like insertSession, but for a single set. The set's sessionId is written exactly as it
     * was passed in.
     */
    public override suspend fun insertSet(set: ExerciseSet): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfExerciseSet.insertAndReturnId(_connection, set)
        _result
    }

    /**
     * Inserts the sets in list order within one transaction and returns their ids in that same
     * order. If any insert aborts, the exception ends the transaction, so none of the list is
     * kept. An empty list inserts nothing.
     */
    public override suspend fun insertSets(sets: List<ExerciseSet>): List<Long> = performSuspending(__db, false, true) { _connection ->
        val _result: List<Long> = __insertAdapterOfExerciseSet.insertAndReturnIdsList(_connection, sets)
        _result
    }

    /**
     * Deletes the row whose id matches session.id. handle's affected-row count is discarded, so a
     * missing row passes silently.
     */
    public override suspend fun deleteSession(session: WorkoutSession): Unit = performSuspending(__db, false, true) { _connection ->
        __deleteAdapterOfWorkoutSession.handle(_connection, session)
    }

    /**
     * Removes one set by its id. The set's session row stays, even if this was its last set.
     * deleteEmptySessions removes such sessions.
     */
    public override suspend fun deleteSet(set: ExerciseSet): Unit = performSuspending(__db, false, true) { _connection ->
        __deleteAdapterOfExerciseSet.handle(_connection, set)
    }

    /**
     * Rewrites the session row in a write transaction. An id with no row is a no-op.
     */
    public override suspend fun updateSession(session: WorkoutSession): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfWorkoutSession.handle(_connection, session)
    }

    public override suspend fun updateSet(set: ExerciseSet): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfExerciseSet.handle(_connection, set)
    }

    /**
     * Runs the interface's default replaceWorkout body inside one database transaction. The writes
     * it makes through this DAO commit together, or are all rolled back if it throws.
     */
    public override suspend fun replaceWorkout(session: WorkoutSession, sets: List<ExerciseSet>): Unit = performInTransactionSuspending(__db) {
        super@WorkoutDao_Impl.replaceWorkout(session, sets)
    }

    /**
     * Emits every session, newest date first, and queries again whenever workout_sessions changes.
     * Sessions with equal dates come back in no fixed order. The false passed to createFlow means
     * this single statement runs without a surrounding transaction.
     */
    public override fun observeSessions(): Flow<List<WorkoutSession>> {
        val _sql: String = "SELECT * FROM workout_sessions ORDER BY date DESC"
        return createFlow(__db, false, arrayOf("workout_sessions")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // getColumnIndexOrThrow looks each column up by name in the SELECT * result. If a
                // column is missing, it throws instead of reading the wrong position.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
                val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: MutableList<WorkoutSession> = mutableListOf()
                // step returns false after the last row, so an empty table emits an empty list,
                // not null.
                while (_stmt.step()) {
                    val _item: WorkoutSession
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpDate: Long
                    _tmpDate = _stmt.getLong(_columnIndexOfDate)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpDurationSec: Int
                    _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
                    val _tmpSyncId: String
                    _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _item = WorkoutSession(_tmpId,_tmpDate,_tmpNotes,_tmpDurationSec,_tmpSyncId,_tmpUpdatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Emits the session with this id together with its sets, or null when no such session exists.
     * The flow watches both tables, so adding, changing or deleting any set also re-emits. The
     * true passed to createFlow runs the session query and the set query in one transaction.
     */
    public override fun observeSessionWithSets(sessionId: Long): Flow<SessionWithSets?> {
        val _sql: String = "SELECT * FROM workout_sessions WHERE id = ?"
        return createFlow(__db, true, arrayOf("exercise_sets", "workout_sessions")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The session id is bound once. The reset below keeps this binding for the second
                // pass.
                _stmt.bindLong(_argIndex, sessionId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
                val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                // In the first pass, each session id read gets an empty list keyed by that id, and
                // the containsKey check keeps the first list if an id repeats. Because the query
                // filters on a single id, the map ends up with zero or one entries.
                val _collectionSets: LongSparseArray<MutableList<ExerciseSet>> = LongSparseArray<MutableList<ExerciseSet>>()
                while (_stmt.step()) {
                    val _tmpKey: Long
                    _tmpKey = _stmt.getLong(_columnIndexOfId)
                    if (!_collectionSets.containsKey(_tmpKey)) {
                        _collectionSets.put(_tmpKey, mutableListOf<ExerciseSet>())
                    }
                }
                // reset rewinds the statement so that the second pass reads the same rows again
                // from the start.
                _stmt.reset()
                // Fills each list in the map with the sets whose sessionId matches it. When the
                // map is empty, nothing is queried.
                __fetchRelationshipexerciseSetsAscomManojFitnessappDataExerciseSet(_connection, _collectionSets)
                val _result: SessionWithSets?
                if (_stmt.step()) {
                    val _tmpSession: WorkoutSession
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpDate: Long
                    _tmpDate = _stmt.getLong(_columnIndexOfDate)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpDurationSec: Int
                    _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
                    val _tmpSyncId: String
                    _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpSession = WorkoutSession(_tmpId,_tmpDate,_tmpNotes,_tmpDurationSec,_tmpSyncId,_tmpUpdatedAt)
                    val _tmpSetsCollection: MutableList<ExerciseSet>
                    val _tmpKey_1: Long
                    _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
                    // Every id read in the first pass was given a list, so this lookup finds one
                    // for the same row. The error branch fires only if a key has no list.
                    val _tmpSetsCollection_1: MutableList<ExerciseSet>? = _collectionSets.get(_tmpKey_1)
                    if (_tmpSetsCollection_1 == null) {
                        error("Required value was null.")
                    }
                    _tmpSetsCollection = _tmpSetsCollection_1
                    _result = SessionWithSets(_tmpSession,_tmpSetsCollection)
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
     * Works like observeSessionWithSets, but for every session, newest date first. The sets for
     * all sessions are loaded through IN queries, with a single query when there are at most 999
     * sessions, rather than one query per session. A session with no sets gets an empty list.
     */
    public override fun observeSessionsWithSets(): Flow<List<SessionWithSets>> {
        val _sql: String = "SELECT * FROM workout_sessions ORDER BY date DESC"
        return createFlow(__db, true, arrayOf("exercise_sets", "workout_sessions")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
                val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _collectionSets: LongSparseArray<MutableList<ExerciseSet>> = LongSparseArray<MutableList<ExerciseSet>>()
                // The same two-pass pattern: collect the ids, reset, fetch the sets, then build.
                // For example, sessions 4 (date 200) and 2 (date 100), with sets only in 4, give
                // [(4, its sets), (2, [])].
                while (_stmt.step()) {
                    val _tmpKey: Long
                    _tmpKey = _stmt.getLong(_columnIndexOfId)
                    if (!_collectionSets.containsKey(_tmpKey)) {
                        _collectionSets.put(_tmpKey, mutableListOf<ExerciseSet>())
                    }
                }
                _stmt.reset()
                __fetchRelationshipexerciseSetsAscomManojFitnessappDataExerciseSet(_connection, _collectionSets)
                val _result: MutableList<SessionWithSets> = mutableListOf()
                while (_stmt.step()) {
                    val _item: SessionWithSets
                    val _tmpSession: WorkoutSession
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpDate: Long
                    _tmpDate = _stmt.getLong(_columnIndexOfDate)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpDurationSec: Int
                    _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
                    val _tmpSyncId: String
                    _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _tmpSession = WorkoutSession(_tmpId,_tmpDate,_tmpNotes,_tmpDurationSec,_tmpSyncId,_tmpUpdatedAt)
                    val _tmpSetsCollection: MutableList<ExerciseSet>
                    val _tmpKey_1: Long
                    _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
                    // This is the same list object that the helper filled, keyed by the session id
                    // of this row.
                    val _tmpSetsCollection_1: MutableList<ExerciseSet>? = _collectionSets.get(_tmpKey_1)
                    if (_tmpSetsCollection_1 == null) {
                        error("Required value was null.")
                    }
                    _tmpSetsCollection = _tmpSetsCollection_1
                    _item = SessionWithSets(_tmpSession,_tmpSetsCollection)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * "Latest" means from the session with the latest date, then the highest id. Returns null when
     * no set has this exerciseId, and rows with a null exerciseId never match.
     */
    public override suspend fun latestSetFor(exerciseId: String): ExerciseSet? {
        // The inner join drops sets whose sessionId matches no session. Example: for one
        // exerciseId, set 7 is in a session dated 1000 and set 9 is in a session dated 900. Date
        // is compared first, so set 7 is returned despite its lower id. The id only orders sets
        // whose sessions share a date.
        val _sql: String = "SELECT exercise_sets.* FROM exercise_sets INNER JOIN workout_sessions ON exercise_sets.sessionId = workout_sessions.id WHERE exercise_sets.exerciseId = ? ORDER BY workout_sessions.date DESC, exercise_sets.id DESC LIMIT 1"
        // true, false: a read-only call with no transaction, since this is a single SELECT.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, exerciseId)
                // exercise_sets.* keeps the plain column names, so lookup by name finds them even
                // though the query joins two tables.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfExerciseName: Int = getColumnIndexOrThrow(_stmt, "exerciseName")
                val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
                val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
                val _columnIndexOfSetNumber: Int = getColumnIndexOrThrow(_stmt, "setNumber")
                val _columnIndexOfExerciseId: Int = getColumnIndexOrThrow(_stmt, "exerciseId")
                val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
                val _result: ExerciseSet?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpSessionId: Long
                    _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
                    val _tmpExerciseName: String
                    _tmpExerciseName = _stmt.getText(_columnIndexOfExerciseName)
                    val _tmpWeight: Double?
                    if (_stmt.isNull(_columnIndexOfWeight)) {
                        _tmpWeight = null
                    } else {
                        _tmpWeight = _stmt.getDouble(_columnIndexOfWeight)
                    }
                    val _tmpReps: Int
                    _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
                    val _tmpSetNumber: Int
                    _tmpSetNumber = _stmt.getLong(_columnIndexOfSetNumber).toInt()
                    val _tmpExerciseId: String?
                    if (_stmt.isNull(_columnIndexOfExerciseId)) {
                        _tmpExerciseId = null
                    } else {
                        _tmpExerciseId = _stmt.getText(_columnIndexOfExerciseId)
                    }
                    val _tmpDurationSec: Int?
                    if (_stmt.isNull(_columnIndexOfDurationSec)) {
                        _tmpDurationSec = null
                    } else {
                        _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
                    }
                    _result = ExerciseSet(_tmpId,_tmpSessionId,_tmpExerciseName,_tmpWeight,_tmpReps,_tmpSetNumber,_tmpExerciseId,_tmpDurationSec)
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
     * Emits one session's sets ordered by setNumber ascending. It queries again on any change to
     * exercise_sets, including changes to sets of other sessions. Sets with equal setNumber come
     * in no fixed order. When the session has no sets, the result is an empty list.
     */
    public override fun observeSetsForSession(sessionId: Long): Flow<List<ExerciseSet>> {
        val _sql: String = "SELECT * FROM exercise_sets WHERE sessionId = ? ORDER BY setNumber ASC"
        return createFlow(__db, false, arrayOf("exercise_sets")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, sessionId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfExerciseName: Int = getColumnIndexOrThrow(_stmt, "exerciseName")
                val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
                val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
                val _columnIndexOfSetNumber: Int = getColumnIndexOrThrow(_stmt, "setNumber")
                val _columnIndexOfExerciseId: Int = getColumnIndexOrThrow(_stmt, "exerciseId")
                val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
                val _result: MutableList<ExerciseSet> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ExerciseSet
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpSessionId: Long
                    _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
                    val _tmpExerciseName: String
                    _tmpExerciseName = _stmt.getText(_columnIndexOfExerciseName)
                    val _tmpWeight: Double?
                    if (_stmt.isNull(_columnIndexOfWeight)) {
                        _tmpWeight = null
                    } else {
                        _tmpWeight = _stmt.getDouble(_columnIndexOfWeight)
                    }
                    val _tmpReps: Int
                    _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
                    val _tmpSetNumber: Int
                    _tmpSetNumber = _stmt.getLong(_columnIndexOfSetNumber).toInt()
                    val _tmpExerciseId: String?
                    if (_stmt.isNull(_columnIndexOfExerciseId)) {
                        _tmpExerciseId = null
                    } else {
                        _tmpExerciseId = _stmt.getText(_columnIndexOfExerciseId)
                    }
                    val _tmpDurationSec: Int?
                    if (_stmt.isNull(_columnIndexOfDurationSec)) {
                        _tmpDurationSec = null
                    } else {
                        _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
                    }
                    _item = ExerciseSet(_tmpId,_tmpSessionId,_tmpExerciseName,_tmpWeight,_tmpReps,_tmpSetNumber,_tmpExerciseId,_tmpDurationSec)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * A one-shot read of every session. There is no ORDER BY here, so the rows come in whatever
     * order SQLite returns them.
     */
    public override suspend fun getAllSessions(): List<WorkoutSession> {
        val _sql: String = "SELECT * FROM workout_sessions"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
                val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: MutableList<WorkoutSession> = mutableListOf()
                while (_stmt.step()) {
                    val _item: WorkoutSession
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpDate: Long
                    _tmpDate = _stmt.getLong(_columnIndexOfDate)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpDurationSec: Int
                    _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
                    val _tmpSyncId: String
                    _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _item = WorkoutSession(_tmpId,_tmpDate,_tmpNotes,_tmpDurationSec,_tmpSyncId,_tmpUpdatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * COUNT(*) always produces one row, so the value comes from column 0. The else branch gives 0
     * if step finds no row.
     */
    public override suspend fun countSessions(): Int {
        val _sql: String = "SELECT COUNT(*) FROM workout_sessions"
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
     * Returns one Long per session, with duplicate dates kept and no ordering. Only date is
     * selected, so it is read from column 0.
     */
    public override suspend fun getAllSessionDates(): List<Long> {
        val _sql: String = "SELECT date FROM workout_sessions"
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
     * A one-shot lookup by key that returns null when the id is absent. The id is the primary key,
     * so at most one row comes back and one step is enough.
     */
    public override suspend fun getSession(sessionId: Long): WorkoutSession? {
        val _sql: String = "SELECT * FROM workout_sessions WHERE id = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, sessionId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
                val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
                val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
                val _columnIndexOfSyncId: Int = getColumnIndexOrThrow(_stmt, "syncId")
                val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
                val _result: WorkoutSession?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpDate: Long
                    _tmpDate = _stmt.getLong(_columnIndexOfDate)
                    val _tmpNotes: String
                    _tmpNotes = _stmt.getText(_columnIndexOfNotes)
                    val _tmpDurationSec: Int
                    _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
                    val _tmpSyncId: String
                    _tmpSyncId = _stmt.getText(_columnIndexOfSyncId)
                    val _tmpUpdatedAt: Long
                    _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
                    _result = WorkoutSession(_tmpId,_tmpDate,_tmpNotes,_tmpDurationSec,_tmpSyncId,_tmpUpdatedAt)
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
     * Reads the same rows as observeSetsForSession, but once and with no ORDER BY. A caller that
     * needs set order must sort by setNumber.
     */
    public override suspend fun getSetsForSessionSync(sessionId: Long): List<ExerciseSet> {
        val _sql: String = "SELECT * FROM exercise_sets WHERE sessionId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, sessionId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
                val _columnIndexOfExerciseName: Int = getColumnIndexOrThrow(_stmt, "exerciseName")
                val _columnIndexOfWeight: Int = getColumnIndexOrThrow(_stmt, "weight")
                val _columnIndexOfReps: Int = getColumnIndexOrThrow(_stmt, "reps")
                val _columnIndexOfSetNumber: Int = getColumnIndexOrThrow(_stmt, "setNumber")
                val _columnIndexOfExerciseId: Int = getColumnIndexOrThrow(_stmt, "exerciseId")
                val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
                val _result: MutableList<ExerciseSet> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ExerciseSet
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpSessionId: Long
                    _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
                    val _tmpExerciseName: String
                    _tmpExerciseName = _stmt.getText(_columnIndexOfExerciseName)
                    val _tmpWeight: Double?
                    if (_stmt.isNull(_columnIndexOfWeight)) {
                        _tmpWeight = null
                    } else {
                        _tmpWeight = _stmt.getDouble(_columnIndexOfWeight)
                    }
                    val _tmpReps: Int
                    _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
                    val _tmpSetNumber: Int
                    _tmpSetNumber = _stmt.getLong(_columnIndexOfSetNumber).toInt()
                    val _tmpExerciseId: String?
                    if (_stmt.isNull(_columnIndexOfExerciseId)) {
                        _tmpExerciseId = null
                    } else {
                        _tmpExerciseId = _stmt.getText(_columnIndexOfExerciseId)
                    }
                    val _tmpDurationSec: Int?
                    if (_stmt.isNull(_columnIndexOfDurationSec)) {
                        _tmpDurationSec = null
                    } else {
                        _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
                    }
                    _item = ExerciseSet(_tmpId,_tmpSessionId,_tmpExerciseName,_tmpWeight,_tmpReps,_tmpSetNumber,_tmpExerciseId,_tmpDurationSec)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns the highest weight stored for one exercise across all sessions except
     * excludeSessionId. The exercise is matched by exerciseId when one is given, and otherwise by
     * exerciseName among sets with no exerciseId.
     */
    public override suspend fun getMaxWeightExcludingSession(
        exerciseId: String?,
        exerciseName: String,
        excludeSessionId: Long,
    ): Double? {
        // Example with exerciseId "x": the first OR branch is true and the second is false, so
        // only rows with exerciseId "x" count, whatever their name. With exerciseId null: NULL IS
        // NOT NULL is false, so only rows with a NULL exerciseId and the same name count. With
        // excludeSessionId 5 and matching weights 60 and 80 in session 3 and 100 in session 5, the
        // result is 80.0.
        val _sql: String = "SELECT MAX(weight) FROM exercise_sets WHERE sessionId != ? AND ((? IS NOT NULL AND exerciseId = ?) OR (? IS NULL AND exerciseId IS NULL AND exerciseName = ?))"
        return performSuspending(__db, true, false, { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          // Parameters 2, 3 and 4 all carry exerciseId, so the SQL can test it for NULL and
          // compare it without naming the parameter again.
          var _argIndex: Int = 1
          try {
            _stmt.bindLong(_argIndex, excludeSessionId)
            _argIndex = 2
            if (exerciseId == null) {
              _stmt.bindNull(_argIndex)
            } else {
              _stmt.bindText(_argIndex, exerciseId)
            }
            _argIndex = 3
            if (exerciseId == null) {
              _stmt.bindNull(_argIndex)
            } else {
              _stmt.bindText(_argIndex, exerciseId)
            }
            _argIndex = 4
            if (exerciseId == null) {
              _stmt.bindNull(_argIndex)
            } else {
              _stmt.bindText(_argIndex, exerciseId)
            }
            _argIndex = 5
            _stmt.bindText(_argIndex, exerciseName)
            // MAX over no matching rows, or over rows whose weights are all NULL, gives a NULL in
            // column 0, which is returned as null.
            val _result: Double?
            if (_stmt.step()) {
              if (_stmt.isNull(0)) {
                _result = null
              } else {
                _result = _stmt.getDouble(0)
              }
            } else {
              _result = null
            }
            _result
          } finally {
            _stmt.close()
          }
        })
    }

    /**
     * Returns durationSec for each session whose date lies in the half-open range. Example: with
     * start 100 and end 200, a date of 100 is included and a date of 200 is not, so ranges placed
     * end to end never count a session twice. The list has no ordering.
     */
    public override suspend fun durationsInRange(startInclusive: Long, endExclusive: Long):
        List<Int> {
        val _sql: String = "SELECT durationSec FROM workout_sessions WHERE date >= ? AND date < ?"
        return performSuspending(__db, true, false, { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, startInclusive)
            _argIndex = 2
            _stmt.bindLong(_argIndex, endExclusive)
            val _result: MutableList<Int> = mutableListOf()
            while (_stmt.step()) {
              val _item: Int
              // durationSec is read as a Long and narrowed with toInt, the same way as in the
              // WorkoutSession mapping.
              _item = _stmt.getLong(0).toInt()
              _result.add(_item)
            }
            _result
          } finally {
            _stmt.close()
          }
        })
    }

    /**
     * Uses the same WHERE clause as durationsInRange. For equal bounds, the count equals that
     * list's size as long as the table does not change between the two calls.
     */
    public override suspend fun countSessionsInRange(startInclusive: Long, endExclusive: Long): Int {
        val _sql: String = "SELECT COUNT(*) FROM workout_sessions WHERE date >= ? AND date < ?"
        return performSuspending(__db, true, false, { _connection ->
          val _stmt: SQLiteStatement = _connection.prepare(_sql)
          var _argIndex: Int = 1
          try {
            _stmt.bindLong(_argIndex, startInclusive)
            _argIndex = 2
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
        })
    }

    /**
     * Removes every set of the session with one statement in a write transaction. A session with
     * no sets deletes nothing. The session row itself stays.
     */
    public override suspend fun deleteSetsForSession(sessionId: Long) {
        val _sql: String = "DELETE FROM exercise_sets WHERE sessionId = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, sessionId)
                // A DELETE returns no rows, so a single step runs it to completion.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes each session that no set refers to. Example: with sessions 1, 2 and 3 and sets only
     * in 1 and 3, session 2 is deleted. DISTINCT only shrinks the subquery list and does not
     * change which sessions match.
     */
    public override suspend fun deleteEmptySessions() {
        val _sql: String = "DELETE FROM workout_sessions WHERE id NOT IN (SELECT DISTINCT sessionId FROM exercise_sets)"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Takes a map from session id to a list and appends each matching set to the list of its
     * sessionId. The callers pass lists that are still empty, and rows for keys that are not in
     * the map are skipped.
     */
    private fun __fetchRelationshipexerciseSetsAscomManojFitnessappDataExerciseSet(_connection: SQLiteConnection, _map: LongSparseArray<MutableList<ExerciseSet>>) {
        if (_map.isEmpty()) {
            return
        }
        // Large key sets are fetched in chunks.
        if (_map.size() > 999) {
            // Each chunk passes back through this method, so the IN statement is only built once a
            // map has at most 999 keys.
            recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
                __fetchRelationshipexerciseSetsAscomManojFitnessappDataExerciseSet(_connection, _tmpMap)
            }
            return
        }
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("SELECT `id`,`sessionId`,`exerciseName`,`weight`,`reps`,`setNumber`,`exerciseId`,`durationSec` FROM `exercise_sets` WHERE `sessionId` IN (")
        val _inputSize: Int = _map.size()
        // Appends one placeholder per key, so 3 keys give IN (?,?,?).
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        // The keys are bound in the map's index order, starting at parameter 1. Their order does
        // not affect which rows IN selects.
        for (i in 0 until _map.size()) {
            val _item: Long = _map.keyAt(i)
            _stmt.bindLong(_argIndex, _item)
            _argIndex++
        }
        try {
            // If sessionId is not found, the method returns with the lists left as they were, and
            // finally still closes the statement.
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "sessionId")
            if (_itemKeyIndex == -1) {
                return
            }
            // These fixed positions follow the explicit column list in the SELECT built above.
            // Reordering that list means changing these numbers too.
            val _columnIndexOfId: Int = 0
            val _columnIndexOfSessionId: Int = 1
            val _columnIndexOfExerciseName: Int = 2
            val _columnIndexOfWeight: Int = 3
            val _columnIndexOfReps: Int = 4
            val _columnIndexOfSetNumber: Int = 5
            val _columnIndexOfExerciseId: Int = 6
            val _columnIndexOfDurationSec: Int = 7
            // The query has no ORDER BY, so the sets are appended in the order the rows arrive,
            // and this query does not define that order.
            while (_stmt.step()) {
                val _tmpKey: Long
                _tmpKey = _stmt.getLong(_itemKeyIndex)
                val _tmpRelation: MutableList<ExerciseSet>? = _map.get(_tmpKey)
                if (_tmpRelation != null) {
                    val _item_1: ExerciseSet
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpSessionId: Long
                    _tmpSessionId = _stmt.getLong(_columnIndexOfSessionId)
                    val _tmpExerciseName: String
                    _tmpExerciseName = _stmt.getText(_columnIndexOfExerciseName)
                    val _tmpWeight: Double?
                    if (_stmt.isNull(_columnIndexOfWeight)) {
                        _tmpWeight = null
                    } else {
                        _tmpWeight = _stmt.getDouble(_columnIndexOfWeight)
                    }
                    val _tmpReps: Int
                    _tmpReps = _stmt.getLong(_columnIndexOfReps).toInt()
                    val _tmpSetNumber: Int
                    _tmpSetNumber = _stmt.getLong(_columnIndexOfSetNumber).toInt()
                    val _tmpExerciseId: String?
                    if (_stmt.isNull(_columnIndexOfExerciseId)) {
                        _tmpExerciseId = null
                    } else {
                        _tmpExerciseId = _stmt.getText(_columnIndexOfExerciseId)
                    }
                    val _tmpDurationSec: Int?
                    if (_stmt.isNull(_columnIndexOfDurationSec)) {
                        _tmpDurationSec = null
                    } else {
                        _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
                    }
                    _item_1 = ExerciseSet(_tmpId,_tmpSessionId,_tmpExerciseName,_tmpWeight,_tmpReps,_tmpSetNumber,_tmpExerciseId,_tmpDurationSec)
                    _tmpRelation.add(_item_1)
                }
            }
        } finally {
            _stmt.close()
        }
    }

    public companion object {
        /**
         * Returns an empty list, since every field is bound and read directly as a Long, Double or
         * text value.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
