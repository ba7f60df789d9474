/*
 * Supplies the statements and row readers behind DAO implementations such as
 * CustomExerciseDao_Impl. Each EntityWriter turns one entity into insert, update and delete
 * adapters from a column list and a matching value list. bindValue and bindAll put Kotlin values
 * into SQLite parameters, queryList and execute prepare, bind and step statements, and the named
 * readers rebuild entities from rows by column name. Column lists, value lists and readers must
 * cover the same fields in the same order, because binding is positional while reading is by name.
 */
package com.obdero.fitnessapp.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import java.time.LocalDate

/**
 * The insert, update and delete statements of one entity table, in the form Room generates them:
 * [columns] in table order with the primary key first, [values] the entity's fields in the same
 * order. An auto-generated key of 0 is bound through nullif, so SQLite assigns a fresh id.
 */
internal class EntityWriter<T>(
    private val table: String,
    private val columns: List<String>,
    private val autoKey: Boolean,
    private val values: (T) -> List<Any?>,
) {
    /**
     * Names are wrapped in backticks, so a column name that is an SQL keyword, such as key in
     * sync_state, still parses.
     */
    private val names = columns.joinToString(",") { "`$it`" }
    /**
     * One placeholder per column, with the first turned into nullif(?, 0) when autoKey is set;
     * columns id, date, notes give nullif(?, 0),?,?.
     */
    private val marks = columns.indices.joinToString(",") { if (it == 0 && autoKey) "nullif(?, 0)" else "?" }

    /**
     * verb carries the conflict strategy, such as INSERT OR REPLACE, and each call builds a fresh
     * adapter object.
     */
    fun insert(verb: String): EntityInsertAdapter<T> = object : EntityInsertAdapter<T>() {
        override fun createQuery(): String = "$verb INTO `$table` ($names) VALUES ($marks)"
        // Parameters start at 1, matching SQLite's one-based numbering, and follow the column
        // order.
        override fun bind(statement: SQLiteStatement, entity: T) = statement.bindAll(1, values(entity))
    }

    fun update(): EntityDeleteOrUpdateAdapter<T> = object : EntityDeleteOrUpdateAdapter<T>() {
        // Every column is set, the key included, and the row is found by the key's value. The key
        // is bound without nullif here, so an entity whose key is still 0 matches only a row with
        // id 0.
        override fun createQuery(): String =
            "UPDATE OR ABORT `$table` SET ${columns.joinToString(",") { "`$it` = ?" }} WHERE `${columns[0]}` = ?"
        override fun bind(statement: SQLiteStatement, entity: T) {
            val v = values(entity)
            statement.bindAll(1, v)
            // The key is bound a second time after all the SET values; with six columns it sits at
            // indexes 1 and 7.
            statement.bindValue(v.size + 1, v[0])
        }
    }

    fun delete(): EntityDeleteOrUpdateAdapter<T> = object : EntityDeleteOrUpdateAdapter<T>() {
        override fun createQuery(): String = "DELETE FROM `$table` WHERE `${columns[0]}` = ?"
        // Only the first value, the key, is used, though the whole list is built.
        override fun bind(statement: SQLiteStatement, entity: T) = statement.bindValue(1, values(entity)[0])
    }
}

/** Binds one value as Room stores it: booleans as 0/1, dates as epoch days, null as NULL. */
internal fun SQLiteStatement.bindValue(index: Int, value: Any?) = when (value) {
    // Types are checked in order, and only the listed ones bind. A LocalDate goes through a new
    // LocalDateConverter on each call, and anything else, such as an enum or a Char, fails with
    // IllegalStateException naming its class.
    null -> bindNull(index)
    is Boolean -> bindLong(index, if (value) 1 else 0)
    is Int -> bindLong(index, value.toLong())
    is Long -> bindLong(index, value)
    is Float -> bindDouble(index, value.toDouble())
    is Double -> bindDouble(index, value)
    is String -> bindText(index, value)
    is ByteArray -> bindBlob(index, value)
    is LocalDate -> bindLong(index, LocalDateConverter().toEpochDay(value))
    else -> error("Cannot bind ${value::class}")
}

/**
 * first is the parameter index of values[0], and each later value goes to the next index.
 */
internal fun SQLiteStatement.bindAll(first: Int, values: List<Any?>) =
    values.forEachIndexed { i, v -> bindValue(first + i, v) }

/** Runs [sql] with [args] bound in order and reads every row with [read]. */
internal fun <T> SQLiteConnection.queryList(sql: String, vararg args: Any?, read: SQLiteStatement.() -> T): List<T> =
    prepare(sql).use { st ->
        st.bindAll(1, args.toList())
        // step returns true for each row, so an empty result gives an empty list; use closes the
        // statement even when read throws.
        buildList { while (st.step()) add(st.read()) }
    }

/** Runs a write statement with [args] bound in order. */
internal fun SQLiteConnection.execute(sql: String, vararg args: Any?) {
    // Nothing is read back, so the caller cannot learn how many rows changed.
    prepare(sql).use { st ->
        st.bindAll(1, args.toList())
        // A single step runs a write statement to completion.
        st.step()
    }
}

/** Ids in an IN list: one placeholder per value. */
internal fun placeholders(count: Int): String = List(count) { "?" }.joinToString(",")

/**
 * Readers look columns up by name and throw when the name is absent from the result, so the SELECT
 * column order does not matter.
 */
private fun SQLiteStatement.col(name: String) = getColumnIndexOrThrow(this, name)
internal fun SQLiteStatement.long(name: String): Long = getLong(col(name))
/**
 * int reads a long and narrows it with toInt, keeping the low 32 bits of a larger value.
 */
internal fun SQLiteStatement.int(name: String): Int = getLong(col(name)).toInt()
internal fun SQLiteStatement.double(name: String): Double = getDouble(col(name))
internal fun SQLiteStatement.text(name: String): String = getText(col(name))
/**
 * Any nonzero value reads as true, mirroring the 0/1 binding.
 */
internal fun SQLiteStatement.bool(name: String): Boolean = getLong(col(name)) != 0L
/**
 * The nullable readers check isNull first, so a NULL column comes back as null rather than as a
 * number.
 */
internal fun SQLiteStatement.longOrNull(name: String): Long? = col(name).let { if (isNull(it)) null else getLong(it) }
internal fun SQLiteStatement.intOrNull(name: String): Int? = longOrNull(name)?.toInt()
internal fun SQLiteStatement.doubleOrNull(name: String): Double? = col(name).let { if (isNull(it)) null else getDouble(it) }
internal fun SQLiteStatement.textOrNull(name: String): String? = col(name).let { if (isNull(it)) null else getText(it) }

// ── cardio ───────────────────────────────────────────────────────────────────

internal val CARDIO_SESSIONS = EntityWriter<CardioSession>(
    "cardio_sessions",
    listOf("id", "date", "type", "durationSec", "distanceMeters", "steps", "avgPace", "caloriesBurned", "notes",
        "manualEntry", "activityKind", "movingSec", "splitMarks", "originalDistanceMeters", "originalAvgPace",
        "savedAsWalk", "title", "segments", "stepGapMeters", "syncId", "updatedAt"),
    autoKey = true,
) {
    // Values must follow the column list above exactly; a field moved in one list but not the
    // other binds to the wrong column.
    listOf(it.id, it.date, it.type, it.durationSec, it.distanceMeters, it.steps, it.avgPace, it.caloriesBurned, it.notes,
        it.manualEntry, it.activityKind, it.movingSec, it.splitMarks, it.originalDistanceMeters, it.originalAvgPace,
        it.savedAsWalk, it.title, it.segments, it.stepGapMeters, it.syncId, it.updatedAt)
}

/**
 * Arguments are positional in CardioSession's constructor order, while each column is found by
 * name; only the two original values use the nullable readers.
 */
internal fun SQLiteStatement.cardioSession() = CardioSession(
    long("id"), long("date"), text("type"), int("durationSec"), double("distanceMeters"), int("steps"),
    double("avgPace"), double("caloriesBurned"), text("notes"), bool("manualEntry"), text("activityKind"),
    int("movingSec"), text("splitMarks"), doubleOrNull("originalDistanceMeters"), doubleOrNull("originalAvgPace"),
    bool("savedAsWalk"), text("title"), text("segments"), double("stepGapMeters"), text("syncId"), long("updatedAt"),
)

internal val ROUTE_POINTS = EntityWriter<RoutePoint>(
    "route_points", listOf("id", "cardioSessionId", "lat", "lng", "timestamp", "steps"), autoKey = true,
) { listOf(it.id, it.cardioSessionId, it.lat, it.lng, it.timestamp, it.steps) }

/**
 * steps is the one nullable column, so a point without a step count reads back as null.
 */
internal fun SQLiteStatement.routePoint() =
    RoutePoint(long("id"), long("cardioSessionId"), double("lat"), double("lng"), long("timestamp"), intOrNull("steps"))

/**
 * The private writers have no reader here and serve only the adapter functions below.
 */
private val RAW_ROUTE_POINTS = EntityWriter<RawRoutePoint>(
    "raw_route_points",
    listOf("id", "activeSessionId", "cardioSessionId", "lat", "lng", "accuracy", "timestamp", "accepted"),
    autoKey = true,
) { listOf(it.id, it.activeSessionId, it.cardioSessionId, it.lat, it.lng, it.accuracy, it.timestamp, it.accepted) }

private val WALK_RUN_LOG = EntityWriter<WalkRunLogEntry>(
    "walk_run_log",
    listOf("id", "activeSessionId", "ms", "movingMs", "moving", "meters", "steps", "speeds", "gps", "stepTimes",
        "stepDelays", "accN", "accSum", "accSumSq", "batched", "manual", "speed", "speedFromGps", "cadence",
        "intensity", "kind"),
    autoKey = true,
) {
    listOf(it.id, it.activeSessionId, it.ms, it.movingMs, it.moving, it.meters, it.steps, it.speeds, it.gps,
        it.stepTimes, it.stepDelays, it.accN, it.accSum, it.accSumSq, it.batched, it.manual, it.speed,
        it.speedFromGps, it.cadence, it.intensity, it.kind)
}

private val ACTIVE_OUTDOOR_SESSIONS = EntityWriter<ActiveOutdoorSession>(
    "active_outdoor_sessions",
    listOf("id", "state", "pauseReason", "startTimeMillis", "totalPausedMillis", "lastPauseStartMillis",
        "distanceMeters", "stepBaseline", "sessionSteps", "calories", "runningMeters", "movingMillis", "splitMarks",
        "lastHeartbeatMillis", "activityKind", "segments", "stepGapMeters"),
    autoKey = true,
) {
    listOf(it.id, it.state, it.pauseReason, it.startTimeMillis, it.totalPausedMillis, it.lastPauseStartMillis,
        it.distanceMeters, it.stepBaseline, it.sessionSteps, it.calories, it.runningMeters, it.movingMillis,
        it.splitMarks, it.lastHeartbeatMillis, it.activityKind, it.segments, it.stepGapMeters)
}

private val ACTIVE_ROUTE_POINTS = EntityWriter<ActiveRoutePoint>(
    "active_route_points", listOf("id", "sessionId", "lat", "lng", "timestamp", "accuracy", "steps"), autoKey = true,
) { listOf(it.id, it.sessionId, it.lat, it.lng, it.timestamp, it.accuracy, it.steps) }

// The adapters CardioDao_Impl builds, with the conflict strategy CardioDao declares for each.
internal fun CardioSessionInsertAdapter() = CARDIO_SESSIONS.insert("INSERT OR REPLACE")
/**
 * Update and delete match on the cardio session's id, the first column.
 */
internal fun CardioSessionUpdateAdapter() = CARDIO_SESSIONS.update()
internal fun CardioSessionDeleteAdapter() = CARDIO_SESSIONS.delete()
/**
 * INSERT OR ABORT makes a repeated key fail the statement, while the OR REPLACE adapters overwrite
 * the stored row with that key.
 */
internal fun RoutePointInsertAdapter() = ROUTE_POINTS.insert("INSERT OR ABORT")
internal fun RawRoutePointInsertAdapter() = RAW_ROUTE_POINTS.insert("INSERT OR ABORT")
internal fun WalkRunLogEntryInsertAdapter() = WALK_RUN_LOG.insert("INSERT OR REPLACE")
internal fun ActiveOutdoorSessionInsertAdapter() = ACTIVE_OUTDOOR_SESSIONS.insert("INSERT OR REPLACE")
/**
 * The update sets all seventeen columns by id, so the whole session snapshot is written each time.
 */
internal fun ActiveOutdoorSessionUpdateAdapter() = ACTIVE_OUTDOOR_SESSIONS.update()
internal fun ActiveRoutePointInsertAdapter() = ACTIVE_ROUTE_POINTS.insert("INSERT OR REPLACE")

// ── the other synced tables ──────────────────────────────────────────────────

internal val WORKOUT_SESSIONS = EntityWriter<WorkoutSession>(
    "workout_sessions", listOf("id", "date", "notes", "durationSec", "syncId", "updatedAt"), autoKey = true,
) { listOf(it.id, it.date, it.notes, it.durationSec, it.syncId, it.updatedAt) }

internal fun SQLiteStatement.workoutSession() =
    WorkoutSession(long("id"), long("date"), text("notes"), int("durationSec"), text("syncId"), long("updatedAt"))

internal val EXERCISE_SETS = EntityWriter<ExerciseSet>(
    "exercise_sets",
    listOf("id", "sessionId", "exerciseName", "weight", "reps", "setNumber", "exerciseId", "durationSec"),
    autoKey = true,
) { listOf(it.id, it.sessionId, it.exerciseName, it.weight, it.reps, it.setNumber, it.exerciseId, it.durationSec) }

/**
 * weight, exerciseId and durationSec are read through the nullable readers, and the rest use the
 * plain ones.
 */
internal fun SQLiteStatement.exerciseSet() = ExerciseSet(
    long("id"), long("sessionId"), text("exerciseName"), doubleOrNull("weight"), int("reps"), int("setNumber"),
    textOrNull("exerciseId"), intOrNull("durationSec"),
)

internal val WATER_INTAKE = EntityWriter<WaterIntake>(
    "water_intake", listOf("id", "date", "amountMl", "loggedAt", "syncId", "updatedAt"), autoKey = true,
) { listOf(it.id, it.date, it.amountMl, it.loggedAt, it.syncId, it.updatedAt) }

internal fun SQLiteStatement.waterIntake() =
    WaterIntake(long("id"), long("date"), int("amountMl"), long("loggedAt"), text("syncId"), long("updatedAt"))

/**
 * Daily goals store isCustom and createdByUser as 0/1 through bindValue, and dailyGoal reads them
 * back with bool.
 */
internal val DAILY_GOALS = EntityWriter<DailyGoal>(
    "daily_goals",
    listOf("id", "title", "description", "type", "targetValue", "isCustom", "createdByUser", "syncId", "updatedAt"),
    autoKey = true,
) { listOf(it.id, it.title, it.description, it.type, it.targetValue, it.isCustom, it.createdByUser, it.syncId, it.updatedAt) }

internal fun SQLiteStatement.dailyGoal() = DailyGoal(
    long("id"), text("title"), text("description"), text("type"), double("targetValue"), bool("isCustom"),
    bool("createdByUser"), text("syncId"), long("updatedAt"),
)

internal val GOAL_COMPLETIONS = EntityWriter<DailyGoalCompletion>(
    "daily_goal_completions", listOf("id", "goalId", "date", "completedAt"), autoKey = true,
) { listOf(it.id, it.goalId, it.date, it.completedAt) }

internal val SESSION_TEMPLATES = EntityWriter<SessionTemplate>(
    "session_templates",
    listOf("id", "name", "type", "notes", "durationSec", "distanceMeters", "steps", "exercises", "createdAt",
        "lastUsedAt", "syncId", "updatedAt"),
    autoKey = true,
) {
    listOf(it.id, it.name, it.type, it.notes, it.durationSec, it.distanceMeters, it.steps, it.exercises, it.createdAt,
        it.lastUsedAt, it.syncId, it.updatedAt)
}

/**
 * exercises is a single text column, which setTemplateExercises in CustomExerciseDao_Impl replaces
 * whole.
 */
internal fun SQLiteStatement.sessionTemplate() = SessionTemplate(
    long("id"), text("name"), text("type"), text("notes"), int("durationSec"), double("distanceMeters"), int("steps"),
    text("exercises"), long("createdAt"), long("lastUsedAt"), text("syncId"), long("updatedAt"),
)

/**
 * autoKey is false because the id is the string from CustomExercise.newId, bound as it is; a
 * duplicate then hits the INSERT OR ABORT of CustomExerciseDao_Impl.
 */
internal val CUSTOM_EXERCISES = EntityWriter<CustomExercise>(
    "custom_exercises",
    listOf("id", "name", "muscle", "equipment", "tracking", "archived", "createdAt", "updatedAt"),
    autoKey = false,
) { listOf(it.id, it.name, it.muscle, it.equipment, it.tracking, it.archived, it.createdAt, it.updatedAt) }

internal fun SQLiteStatement.customExercise() = CustomExercise(
    text("id"), text("name"), text("muscle"), text("equipment"), text("tracking"), bool("archived"),
    long("createdAt"), long("updatedAt"),
)

/**
 * The profile id is supplied by the caller too, and photoJpeg binds as a blob or as NULL.
 */
internal val USER_PROFILE = EntityWriter<UserProfile>(
    "user_profile",
    listOf("id", "fullName", "username", "heightCm", "weightKg", "strideLengthM", "strideCustom", "dailyWaterGoalMl",
        "dateOfBirth", "createdAt", "updatedAt", "photoJpeg", "sex", "pregnant", "breastfeeding", "waterGoalSuggested",
        "waterSuggestionSeenMl", "waterGoalNotice"),
    autoKey = false,
) {
    listOf(it.id, it.fullName, it.username, it.heightCm, it.weightKg, it.strideLengthM, it.strideCustom,
        it.dailyWaterGoalMl, it.dateOfBirth, it.createdAt, it.updatedAt, it.photoJpeg, it.sex, it.pregnant,
        it.breastfeeding, it.waterGoalSuggested, it.waterSuggestionSeenMl, it.waterGoalNotice)
}

/**
 * photoJpeg is read inline with the private col helper, since no blob reader exists; a NULL photo
 * stays null.
 */
internal fun SQLiteStatement.userProfile() = UserProfile(
    int("id"), text("fullName"), text("username"), double("heightCm"), double("weightKg"), doubleOrNull("strideLengthM"),
    bool("strideCustom"), int("dailyWaterGoalMl"), longOrNull("dateOfBirth"), long("createdAt"), long("updatedAt"),
    col("photoJpeg").let { if (isNull(it)) null else getBlob(it) }, textOrNull("sex"), bool("pregnant"),
    bool("breastfeeding"), bool("waterGoalSuggested"), int("waterSuggestionSeenMl"), bool("waterGoalNotice"),
)

/**
 * sync_state rows are key/value pairs keyed by key, so update and delete match on it.
 */
internal val SYNC_STATE = EntityWriter<SyncStateEntry>("sync_state", listOf("key", "value"), autoKey = false) {
    listOf(it.key, it.value)
}
