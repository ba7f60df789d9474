package com.obdero.fitnessapp.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  private val _workoutDao: Lazy<WorkoutDao> = lazy {
    WorkoutDao_Impl(this)
  }


  private val _cardioDao: Lazy<CardioDao> = lazy {
    CardioDao_Impl(this)
  }


  private val _achievementDao: Lazy<AchievementDao> = lazy {
    AchievementDao_Impl(this)
  }


  private val _dailyGoalDao: Lazy<DailyGoalDao> = lazy {
    DailyGoalDao_Impl(this)
  }


  private val _dailyStreakDao: Lazy<DailyStreakDao> = lazy {
    DailyStreakDao_Impl(this)
  }


  private val _userProfileDao: Lazy<UserProfileDao> = lazy {
    UserProfileDao_Impl(this)
  }


  private val _waterIntakeDao: Lazy<WaterIntakeDao> = lazy {
    WaterIntakeDao_Impl(this)
  }


  private val _sessionTemplateDao: Lazy<SessionTemplateDao> = lazy {
    SessionTemplateDao_Impl(this)
  }


  private val _dailyStepsDao: Lazy<DailyStepsDao> = lazy {
    DailyStepsDao_Impl(this)
  }


  private val _syncDao: Lazy<SyncDao> = lazy {
    SyncDao_Impl(this)
  }


  private val _stepBucketDao: Lazy<StepBucketDao> = lazy {
    StepBucketDao_Impl(this)
  }


  private val _streakDayDao: Lazy<StreakDayDao> = lazy {
    StreakDayDao_Impl(this)
  }


  private val _xpDao: Lazy<XpDao> = lazy {
    XpDao_Impl(this)
  }


  private val _friendResultDao: Lazy<FriendResultDao> = lazy {
    FriendResultDao_Impl(this)
  }


  private val _customExerciseDao: Lazy<CustomExerciseDao> = lazy {
    CustomExerciseDao_Impl(this)
  }


  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(34,
        "330c067d74c252be24faccdff9f5ee9d", "f0af9f61db2eb979ea46a1017f5fa3a1") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `workout_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER NOT NULL, `notes` TEXT NOT NULL, `durationSec` INTEGER NOT NULL DEFAULT 0, `syncId` TEXT NOT NULL DEFAULT '', `updatedAt` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_workout_sessions_syncId` ON `workout_sessions` (`syncId`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `exercise_sets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `exerciseName` TEXT NOT NULL, `weight` REAL, `reps` INTEGER NOT NULL, `setNumber` INTEGER NOT NULL, `exerciseId` TEXT, `durationSec` INTEGER, FOREIGN KEY(`sessionId`) REFERENCES `workout_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_exercise_sets_sessionId` ON `exercise_sets` (`sessionId`)")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_exercise_sets_exerciseId` ON `exercise_sets` (`exerciseId`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `cardio_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER NOT NULL, `type` TEXT NOT NULL, `durationSec` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `steps` INTEGER NOT NULL, `avgPace` REAL NOT NULL, `caloriesBurned` REAL NOT NULL, `notes` TEXT NOT NULL DEFAULT '', `manualEntry` INTEGER NOT NULL DEFAULT 0, `activityKind` TEXT NOT NULL DEFAULT '', `movingSec` INTEGER NOT NULL DEFAULT 0, `splitMarks` TEXT NOT NULL DEFAULT '', `originalDistanceMeters` REAL, `originalAvgPace` REAL, `savedAsWalk` INTEGER NOT NULL DEFAULT 0, `title` TEXT NOT NULL DEFAULT '', `segments` TEXT NOT NULL DEFAULT '', `stepGapMeters` REAL NOT NULL DEFAULT 0, `syncId` TEXT NOT NULL DEFAULT '', `updatedAt` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_cardio_sessions_syncId` ON `cardio_sessions` (`syncId`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `route_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `cardioSessionId` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `steps` INTEGER, FOREIGN KEY(`cardioSessionId`) REFERENCES `cardio_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_route_points_cardioSessionId` ON `route_points` (`cardioSessionId`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `achievements` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `category` TEXT NOT NULL, `dateUnlocked` INTEGER, `seenAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `daily_goals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `type` TEXT NOT NULL, `targetValue` REAL NOT NULL, `isCustom` INTEGER NOT NULL, `createdByUser` INTEGER NOT NULL, `syncId` TEXT NOT NULL DEFAULT '', `updatedAt` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_daily_goals_syncId` ON `daily_goals` (`syncId`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `daily_goal_completions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `goalId` INTEGER NOT NULL, `date` INTEGER NOT NULL, `completedAt` INTEGER NOT NULL, FOREIGN KEY(`goalId`) REFERENCES `daily_goals`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_daily_goal_completions_goalId` ON `daily_goal_completions` (`goalId`)")
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_daily_goal_completions_goalId_date` ON `daily_goal_completions` (`goalId`, `date`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `daily_streak` (`id` INTEGER NOT NULL, `currentStreak` INTEGER NOT NULL, `longestStreak` INTEGER NOT NULL, `lastQualifyingDate` INTEGER, `base` INTEGER NOT NULL DEFAULT 0, `saversLeft` INTEGER NOT NULL DEFAULT 3, `daysTowardNextSaver` INTEGER NOT NULL DEFAULT 0, `lastEvaluatedDay` INTEGER, `lastSavedDay` INTEGER, `lastSavedStreak` INTEGER NOT NULL DEFAULT 0, `saverNoticeSeen` INTEGER NOT NULL DEFAULT 1, `lastSaverEarnedDay` INTEGER, `saverEarnedNoticeSeen` INTEGER NOT NULL DEFAULT 1, `updatedAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `user_profile` (`id` INTEGER NOT NULL, `fullName` TEXT NOT NULL, `username` TEXT NOT NULL, `heightCm` REAL NOT NULL, `weightKg` REAL NOT NULL, `strideLengthM` REAL, `strideCustom` INTEGER NOT NULL DEFAULT 0, `dailyWaterGoalMl` INTEGER NOT NULL, `dateOfBirth` INTEGER, `createdAt` INTEGER NOT NULL DEFAULT 0, `updatedAt` INTEGER NOT NULL DEFAULT 0, `photoJpeg` BLOB, `sex` TEXT, `pregnant` INTEGER NOT NULL DEFAULT 0, `breastfeeding` INTEGER NOT NULL DEFAULT 0, `waterGoalSuggested` INTEGER NOT NULL DEFAULT 0, `waterSuggestionSeenMl` INTEGER NOT NULL DEFAULT 0, `waterGoalNotice` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `water_intake` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` INTEGER NOT NULL, `amountMl` INTEGER NOT NULL, `loggedAt` INTEGER NOT NULL, `syncId` TEXT NOT NULL DEFAULT '', `updatedAt` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_water_intake_syncId` ON `water_intake` (`syncId`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `active_outdoor_sessions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `state` TEXT NOT NULL, `pauseReason` TEXT, `startTimeMillis` INTEGER NOT NULL, `totalPausedMillis` INTEGER NOT NULL, `lastPauseStartMillis` INTEGER, `distanceMeters` REAL NOT NULL, `stepBaseline` REAL, `sessionSteps` INTEGER NOT NULL, `calories` REAL NOT NULL, `runningMeters` REAL NOT NULL DEFAULT 0, `movingMillis` INTEGER NOT NULL DEFAULT 0, `splitMarks` TEXT NOT NULL DEFAULT '', `lastHeartbeatMillis` INTEGER NOT NULL, `activityKind` TEXT NOT NULL DEFAULT 'running', `segments` TEXT NOT NULL DEFAULT '', `stepGapMeters` REAL NOT NULL DEFAULT 0)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `active_route_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionId` INTEGER NOT NULL, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `accuracy` REAL NOT NULL, `steps` INTEGER, FOREIGN KEY(`sessionId`) REFERENCES `active_outdoor_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_active_route_points_sessionId` ON `active_route_points` (`sessionId`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `session_templates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `notes` TEXT NOT NULL, `durationSec` INTEGER NOT NULL, `distanceMeters` REAL NOT NULL, `steps` INTEGER NOT NULL, `exercises` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `lastUsedAt` INTEGER NOT NULL, `syncId` TEXT NOT NULL DEFAULT '', `updatedAt` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_session_templates_syncId` ON `session_templates` (`syncId`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `custom_exercises` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `muscle` TEXT NOT NULL, `equipment` TEXT NOT NULL, `tracking` TEXT NOT NULL, `archived` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `daily_steps` (`date` INTEGER NOT NULL, `steps` INTEGER NOT NULL, `baseline` INTEGER NOT NULL, `lastRaw` INTEGER NOT NULL, `carriedSteps` INTEGER NOT NULL, `lastReadingAt` INTEGER NOT NULL, `bootCount` INTEGER, `lastEventNanos` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`date`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `pending_changes` (`collection` TEXT NOT NULL, `docId` TEXT NOT NULL, `deleted` INTEGER NOT NULL, `seq` INTEGER NOT NULL, PRIMARY KEY(`collection`, `docId`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `sync_state` (`key` TEXT NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `remote_day_steps` (`date` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `steps` INTEGER NOT NULL, `phoneId` TEXT, PRIMARY KEY(`date`, `deviceId`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `step_buckets` (`endMinute` INTEGER NOT NULL, `date` INTEGER NOT NULL, `minutes` INTEGER NOT NULL, `steps` INTEGER NOT NULL, PRIMARY KEY(`endMinute`))")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_step_buckets_date` ON `step_buckets` (`date`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `raw_route_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `activeSessionId` INTEGER NOT NULL, `cardioSessionId` INTEGER, `lat` REAL NOT NULL, `lng` REAL NOT NULL, `accuracy` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `accepted` INTEGER NOT NULL)")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_raw_route_points_activeSessionId` ON `raw_route_points` (`activeSessionId`)")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_raw_route_points_cardioSessionId` ON `raw_route_points` (`cardioSessionId`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `goal_snapshots` (`date` INTEGER NOT NULL, `targets` TEXT NOT NULL, `waterMl` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`date`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `streak_days` (`date` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`date`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `xp_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `sourceId` TEXT NOT NULL, `amount` INTEGER NOT NULL, `localDate` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS `index_xp_events_type_sourceId` ON `xp_events` (`type`, `sourceId`)")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_xp_events_localDate` ON `xp_events` (`localDate`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `progress` (`id` INTEGER NOT NULL, `backfillDone` INTEGER NOT NULL DEFAULT 0, `backfillFromDay` INTEGER, `backfillXp` INTEGER NOT NULL DEFAULT 0, `backfillIntroSeen` INTEGER NOT NULL DEFAULT 1, `lastCelebratedLevel` INTEGER NOT NULL DEFAULT 1, `highestLevel` INTEGER NOT NULL DEFAULT 1, `frame` TEXT, `title` TEXT, `animatedRing` INTEGER NOT NULL DEFAULT 1, `claimedLevels` TEXT NOT NULL DEFAULT '', `frameChosenByUser` INTEGER NOT NULL DEFAULT 0, `celebratedRewardLevels` TEXT NOT NULL DEFAULT '', `lockerSeenLevels` TEXT NOT NULL DEFAULT '', `updatedAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `walk_run_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `activeSessionId` INTEGER NOT NULL, `ms` INTEGER NOT NULL, `movingMs` INTEGER NOT NULL, `moving` INTEGER NOT NULL, `meters` REAL NOT NULL, `steps` INTEGER, `speeds` TEXT NOT NULL, `gps` TEXT NOT NULL, `stepTimes` TEXT NOT NULL, `stepDelays` TEXT NOT NULL, `accN` INTEGER NOT NULL, `accSum` REAL NOT NULL, `accSumSq` REAL NOT NULL, `batched` INTEGER NOT NULL, `manual` TEXT, `speed` REAL, `speedFromGps` INTEGER NOT NULL, `cadence` REAL, `intensity` REAL, `kind` TEXT)")
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_walk_run_log_activeSessionId` ON `walk_run_log` (`activeSessionId`)")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `friend_results` (`periodId` TEXT NOT NULL, `kind` TEXT NOT NULL, `winnerUids` TEXT NOT NULL, `winnerNames` TEXT NOT NULL, `winnerSteps` INTEGER NOT NULL, `myRank` INTEGER, `participants` INTEGER NOT NULL, `iWon` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `bannerSeen` INTEGER NOT NULL DEFAULT 0, `achParticipants` INTEGER NOT NULL DEFAULT 0, `achRank` INTEGER, `achWon` INTEGER NOT NULL DEFAULT 0, `achLast` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`periodId`))")
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL(
            "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '330c067d74c252be24faccdff9f5ee9d')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `workout_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `exercise_sets`")
        connection.execSQL("DROP TABLE IF EXISTS `cardio_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `route_points`")
        connection.execSQL("DROP TABLE IF EXISTS `achievements`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_goals`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_goal_completions`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_streak`")
        connection.execSQL("DROP TABLE IF EXISTS `user_profile`")
        connection.execSQL("DROP TABLE IF EXISTS `water_intake`")
        connection.execSQL("DROP TABLE IF EXISTS `active_outdoor_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `active_route_points`")
        connection.execSQL("DROP TABLE IF EXISTS `session_templates`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_exercises`")
        connection.execSQL("DROP TABLE IF EXISTS `daily_steps`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_changes`")
        connection.execSQL("DROP TABLE IF EXISTS `sync_state`")
        connection.execSQL("DROP TABLE IF EXISTS `remote_day_steps`")
        connection.execSQL("DROP TABLE IF EXISTS `step_buckets`")
        connection.execSQL("DROP TABLE IF EXISTS `raw_route_points`")
        connection.execSQL("DROP TABLE IF EXISTS `goal_snapshots`")
        connection.execSQL("DROP TABLE IF EXISTS `streak_days`")
        connection.execSQL("DROP TABLE IF EXISTS `xp_events`")
        connection.execSQL("DROP TABLE IF EXISTS `progress`")
        connection.execSQL("DROP TABLE IF EXISTS `walk_run_log`")
        connection.execSQL("DROP TABLE IF EXISTS `friend_results`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsWorkoutSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkoutSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWorkoutSessions.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, 1))
        _columnsWorkoutSessions.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
        _columnsWorkoutSessions.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0, "0", 1))
        _columnsWorkoutSessions.put("syncId", TableInfo.Column("syncId", "TEXT", true, 0, "''", 1))
        _columnsWorkoutSessions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", 1))
        val _foreignKeysWorkoutSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkoutSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorkoutSessions.add(TableInfo.Index("index_workout_sessions_syncId", true,
            listOf("syncId"), listOf("ASC")))
        val _infoWorkoutSessions: TableInfo = TableInfo("workout_sessions", _columnsWorkoutSessions,
            _foreignKeysWorkoutSessions, _indicesWorkoutSessions)
        val _existingWorkoutSessions: TableInfo = read(connection, "workout_sessions")
        if (!_infoWorkoutSessions.equals(_existingWorkoutSessions)) {
          return ValidationResult(false, """
              |workout_sessions(com.obdero.fitnessapp.data.WorkoutSession).
              | Expected:
              |${_infoWorkoutSessions}
              | Found:
              |${_existingWorkoutSessions}
              """.trimMargin())
        }
        val _columnsExerciseSets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsExerciseSets.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsExerciseSets.put("sessionId", TableInfo.Column("sessionId", "INTEGER", true, 0,
            null, 1))
        _columnsExerciseSets.put("exerciseName", TableInfo.Column("exerciseName", "TEXT", true, 0,
            null, 1))
        _columnsExerciseSets.put("weight", TableInfo.Column("weight", "REAL", false, 0, null, 1))
        _columnsExerciseSets.put("reps", TableInfo.Column("reps", "INTEGER", true, 0, null, 1))
        _columnsExerciseSets.put("setNumber", TableInfo.Column("setNumber", "INTEGER", true, 0,
            null, 1))
        _columnsExerciseSets.put("exerciseId", TableInfo.Column("exerciseId", "TEXT", false, 0,
            null, 1))
        _columnsExerciseSets.put("durationSec", TableInfo.Column("durationSec", "INTEGER", false,
            0, null, 1))
        val _foreignKeysExerciseSets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysExerciseSets.add(TableInfo.ForeignKey("workout_sessions", "CASCADE", "NO ACTION",
            listOf("sessionId"), listOf("id")))
        val _indicesExerciseSets: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesExerciseSets.add(TableInfo.Index("index_exercise_sets_sessionId", false,
            listOf("sessionId"), listOf("ASC")))
        _indicesExerciseSets.add(TableInfo.Index("index_exercise_sets_exerciseId", false,
            listOf("exerciseId"), listOf("ASC")))
        val _infoExerciseSets: TableInfo = TableInfo("exercise_sets", _columnsExerciseSets,
            _foreignKeysExerciseSets, _indicesExerciseSets)
        val _existingExerciseSets: TableInfo = read(connection, "exercise_sets")
        if (!_infoExerciseSets.equals(_existingExerciseSets)) {
          return ValidationResult(false, """
              |exercise_sets(com.obdero.fitnessapp.data.ExerciseSet).
              | Expected:
              |${_infoExerciseSets}
              | Found:
              |${_existingExerciseSets}
              """.trimMargin())
        }
        val _columnsCardioSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCardioSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsCardioSessions.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, 1))
        _columnsCardioSessions.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsCardioSessions.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true,
            0, null, 1))
        _columnsCardioSessions.put("distanceMeters", TableInfo.Column("distanceMeters", "REAL",
            true, 0, null, 1))
        _columnsCardioSessions.put("steps", TableInfo.Column("steps", "INTEGER", true, 0, null, 1))
        _columnsCardioSessions.put("avgPace", TableInfo.Column("avgPace", "REAL", true, 0, null, 1))
        _columnsCardioSessions.put("caloriesBurned", TableInfo.Column("caloriesBurned", "REAL", true,
            0, null, 1))
        _columnsCardioSessions.put("notes", TableInfo.Column("notes", "TEXT", true, 0, "''", 1))
        _columnsCardioSessions.put("manualEntry", TableInfo.Column("manualEntry", "INTEGER", true, 0,
            "0", 1))
        _columnsCardioSessions.put("activityKind", TableInfo.Column("activityKind", "TEXT", true, 0,
            "''", 1))
        _columnsCardioSessions.put("movingSec", TableInfo.Column("movingSec", "INTEGER", true, 0,
            "0", 1))
        _columnsCardioSessions.put("splitMarks", TableInfo.Column("splitMarks", "TEXT", true, 0,
            "''", 1))
        _columnsCardioSessions.put("originalDistanceMeters",
            TableInfo.Column("originalDistanceMeters", "REAL", false, 0, null, 1))
        _columnsCardioSessions.put("originalAvgPace", TableInfo.Column("originalAvgPace", "REAL",
            false, 0, null, 1))
        _columnsCardioSessions.put("savedAsWalk", TableInfo.Column("savedAsWalk", "INTEGER", true, 0,
            "0", 1))
        _columnsCardioSessions.put("title", TableInfo.Column("title", "TEXT", true, 0, "''", 1))
        _columnsCardioSessions.put("segments", TableInfo.Column("segments", "TEXT", true, 0, "''",
            1))
        _columnsCardioSessions.put("stepGapMeters", TableInfo.Column("stepGapMeters", "REAL", true,
            0, "0", 1))
        _columnsCardioSessions.put("syncId", TableInfo.Column("syncId", "TEXT", true, 0, "''", 1))
        _columnsCardioSessions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0",
            1))
        val _foreignKeysCardioSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCardioSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCardioSessions.add(TableInfo.Index("index_cardio_sessions_syncId", true,
            listOf("syncId"), listOf("ASC")))
        val _infoCardioSessions: TableInfo = TableInfo("cardio_sessions", _columnsCardioSessions,
            _foreignKeysCardioSessions, _indicesCardioSessions)
        val _existingCardioSessions: TableInfo = read(connection, "cardio_sessions")
        if (!_infoCardioSessions.equals(_existingCardioSessions)) {
          return ValidationResult(false, """
              |cardio_sessions(com.obdero.fitnessapp.data.CardioSession).
              | Expected:
              |${_infoCardioSessions}
              | Found:
              |${_existingCardioSessions}
              """.trimMargin())
        }
        val _columnsRoutePoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRoutePoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRoutePoints.put("cardioSessionId", TableInfo.Column("cardioSessionId", "INTEGER",
            true, 0, null, 1))
        _columnsRoutePoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, 1))
        _columnsRoutePoints.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, 1))
        _columnsRoutePoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        _columnsRoutePoints.put("steps", TableInfo.Column("steps", "INTEGER", false, 0, null, 1))
        val _foreignKeysRoutePoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysRoutePoints.add(TableInfo.ForeignKey("cardio_sessions", "CASCADE", "NO ACTION",
            listOf("cardioSessionId"), listOf("id")))
        val _indicesRoutePoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRoutePoints.add(TableInfo.Index("index_route_points_cardioSessionId", false,
            listOf("cardioSessionId"), listOf("ASC")))
        val _infoRoutePoints: TableInfo = TableInfo("route_points", _columnsRoutePoints,
            _foreignKeysRoutePoints, _indicesRoutePoints)
        val _existingRoutePoints: TableInfo = read(connection, "route_points")
        if (!_infoRoutePoints.equals(_existingRoutePoints)) {
          return ValidationResult(false, """
              |route_points(com.obdero.fitnessapp.data.RoutePoint).
              | Expected:
              |${_infoRoutePoints}
              | Found:
              |${_existingRoutePoints}
              """.trimMargin())
        }
        val _columnsAchievements: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAchievements.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsAchievements.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsAchievements.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            1))
        _columnsAchievements.put("category", TableInfo.Column("category", "TEXT", true, 0, null, 1))
        _columnsAchievements.put("dateUnlocked", TableInfo.Column("dateUnlocked", "INTEGER", false, 0,
            null, 1))
        _columnsAchievements.put("seenAt", TableInfo.Column("seenAt", "INTEGER", false, 0, null, 1))
        val _foreignKeysAchievements: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAchievements: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAchievements: TableInfo = TableInfo("achievements", _columnsAchievements,
            _foreignKeysAchievements, _indicesAchievements)
        val _existingAchievements: TableInfo = read(connection, "achievements")
        if (!_infoAchievements.equals(_existingAchievements)) {
          return ValidationResult(false, """
              |achievements(com.obdero.fitnessapp.data.Achievement).
              | Expected:
              |${_infoAchievements}
              | Found:
              |${_existingAchievements}
              """.trimMargin())
        }
        val _columnsDailyGoals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDailyGoals.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsDailyGoals.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsDailyGoals.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            1))
        _columnsDailyGoals.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsDailyGoals.put("targetValue", TableInfo.Column("targetValue", "REAL", true, 0, null,
            1))
        _columnsDailyGoals.put("isCustom", TableInfo.Column("isCustom", "INTEGER", true, 0, null, 1))
        _columnsDailyGoals.put("createdByUser", TableInfo.Column("createdByUser", "INTEGER", true, 0,
            null, 1))
        _columnsDailyGoals.put("syncId", TableInfo.Column("syncId", "TEXT", true, 0, "''", 1))
        _columnsDailyGoals.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", 1))
        val _foreignKeysDailyGoals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailyGoals: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDailyGoals.add(TableInfo.Index("index_daily_goals_syncId", true, listOf("syncId"),
            listOf("ASC")))
        val _infoDailyGoals: TableInfo = TableInfo("daily_goals", _columnsDailyGoals,
            _foreignKeysDailyGoals, _indicesDailyGoals)
        val _existingDailyGoals: TableInfo = read(connection, "daily_goals")
        if (!_infoDailyGoals.equals(_existingDailyGoals)) {
          return ValidationResult(false, """
              |daily_goals(com.obdero.fitnessapp.data.DailyGoal).
              | Expected:
              |${_infoDailyGoals}
              | Found:
              |${_existingDailyGoals}
              """.trimMargin())
        }
        val _columnsDailyGoalCompletions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDailyGoalCompletions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsDailyGoalCompletions.put("goalId", TableInfo.Column("goalId", "INTEGER", true, 0,
            null, 1))
        _columnsDailyGoalCompletions.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, 1))
        _columnsDailyGoalCompletions.put("completedAt", TableInfo.Column("completedAt", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysDailyGoalCompletions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDailyGoalCompletions.add(TableInfo.ForeignKey("daily_goals", "CASCADE", "NO ACTION",
            listOf("goalId"), listOf("id")))
        val _indicesDailyGoalCompletions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDailyGoalCompletions.add(TableInfo.Index("index_daily_goal_completions_goalId", false,
            listOf("goalId"), listOf("ASC")))
        _indicesDailyGoalCompletions.add(TableInfo.Index("index_daily_goal_completions_goalId_date",
            true, listOf("goalId", "date"), listOf("ASC", "ASC")))
        val _infoDailyGoalCompletions: TableInfo = TableInfo("daily_goal_completions",
            _columnsDailyGoalCompletions, _foreignKeysDailyGoalCompletions,
            _indicesDailyGoalCompletions)
        val _existingDailyGoalCompletions: TableInfo = read(connection, "daily_goal_completions")
        if (!_infoDailyGoalCompletions.equals(_existingDailyGoalCompletions)) {
          return ValidationResult(false, """
              |daily_goal_completions(com.obdero.fitnessapp.data.DailyGoalCompletion).
              | Expected:
              |${_infoDailyGoalCompletions}
              | Found:
              |${_existingDailyGoalCompletions}
              """.trimMargin())
        }
        val _columnsDailyStreak: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDailyStreak.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsDailyStreak.put("currentStreak", TableInfo.Column("currentStreak", "INTEGER", true, 0,
            null, 1))
        _columnsDailyStreak.put("longestStreak", TableInfo.Column("longestStreak", "INTEGER", true, 0,
            null, 1))
        _columnsDailyStreak.put("lastQualifyingDate", TableInfo.Column("lastQualifyingDate",
            "INTEGER", false, 0, null, 1))
        _columnsDailyStreak.put("base", TableInfo.Column("base", "INTEGER", true, 0, "0", 1))
        _columnsDailyStreak.put("saversLeft", TableInfo.Column("saversLeft", "INTEGER", true, 0, "3",
            1))
        _columnsDailyStreak.put("daysTowardNextSaver",
            TableInfo.Column("daysTowardNextSaver", "INTEGER", true, 0, "0", 1))
        _columnsDailyStreak.put("lastEvaluatedDay", TableInfo.Column("lastEvaluatedDay", "INTEGER",
            false, 0, null, 1))
        _columnsDailyStreak.put("lastSavedDay", TableInfo.Column("lastSavedDay", "INTEGER", false, 0,
            null, 1))
        _columnsDailyStreak.put("lastSavedStreak", TableInfo.Column("lastSavedStreak", "INTEGER",
            true, 0, "0", 1))
        _columnsDailyStreak.put("saverNoticeSeen", TableInfo.Column("saverNoticeSeen", "INTEGER", true,
            0, "1", 1))
        _columnsDailyStreak.put("lastSaverEarnedDay", TableInfo.Column("lastSaverEarnedDay", "INTEGER",
            false, 0, null, 1))
        _columnsDailyStreak.put("saverEarnedNoticeSeen",
            TableInfo.Column("saverEarnedNoticeSeen", "INTEGER", true, 0, "1", 1))
        _columnsDailyStreak.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", 1))
        val _foreignKeysDailyStreak: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailyStreak: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDailyStreak: TableInfo = TableInfo("daily_streak", _columnsDailyStreak,
            _foreignKeysDailyStreak, _indicesDailyStreak)
        val _existingDailyStreak: TableInfo = read(connection, "daily_streak")
        if (!_infoDailyStreak.equals(_existingDailyStreak)) {
          return ValidationResult(false, """
              |daily_streak(com.obdero.fitnessapp.data.DailyStreak).
              | Expected:
              |${_infoDailyStreak}
              | Found:
              |${_existingDailyStreak}
              """.trimMargin())
        }
        val _columnsUserProfile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUserProfile.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsUserProfile.put("fullName", TableInfo.Column("fullName", "TEXT", true, 0, null, 1))
        _columnsUserProfile.put("username", TableInfo.Column("username", "TEXT", true, 0, null, 1))
        _columnsUserProfile.put("heightCm", TableInfo.Column("heightCm", "REAL", true, 0, null, 1))
        _columnsUserProfile.put("weightKg", TableInfo.Column("weightKg", "REAL", true, 0, null, 1))
        _columnsUserProfile.put("strideLengthM", TableInfo.Column("strideLengthM", "REAL", false, 0,
            null, 1))
        _columnsUserProfile.put("strideCustom", TableInfo.Column("strideCustom", "INTEGER", true, 0,
            "0", 1))
        _columnsUserProfile.put("dailyWaterGoalMl", TableInfo.Column("dailyWaterGoalMl", "INTEGER",
            true, 0, null, 1))
        _columnsUserProfile.put("dateOfBirth", TableInfo.Column("dateOfBirth", "INTEGER", false, 0,
            null, 1))
        _columnsUserProfile.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, "0", 1))
        _columnsUserProfile.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", 1))
        _columnsUserProfile.put("photoJpeg", TableInfo.Column("photoJpeg", "BLOB", false, 0, null, 1))
        _columnsUserProfile.put("sex", TableInfo.Column("sex", "TEXT", false, 0, null, 1))
        _columnsUserProfile.put("pregnant", TableInfo.Column("pregnant", "INTEGER", true, 0, "0", 1))
        _columnsUserProfile.put("breastfeeding", TableInfo.Column("breastfeeding", "INTEGER", true, 0,
            "0", 1))
        _columnsUserProfile.put("waterGoalSuggested", TableInfo.Column("waterGoalSuggested", "INTEGER",
            true, 0, "0", 1))
        _columnsUserProfile.put("waterSuggestionSeenMl",
            TableInfo.Column("waterSuggestionSeenMl", "INTEGER", true, 0, "0", 1))
        _columnsUserProfile.put("waterGoalNotice", TableInfo.Column("waterGoalNotice", "INTEGER", true,
            0, "0", 1))
        val _foreignKeysUserProfile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserProfile: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserProfile: TableInfo = TableInfo("user_profile", _columnsUserProfile,
            _foreignKeysUserProfile, _indicesUserProfile)
        val _existingUserProfile: TableInfo = read(connection, "user_profile")
        if (!_infoUserProfile.equals(_existingUserProfile)) {
          return ValidationResult(false, """
              |user_profile(com.obdero.fitnessapp.data.UserProfile).
              | Expected:
              |${_infoUserProfile}
              | Found:
              |${_existingUserProfile}
              """.trimMargin())
        }
        val _columnsWaterIntake: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWaterIntake.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWaterIntake.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, 1))
        _columnsWaterIntake.put("amountMl", TableInfo.Column("amountMl", "INTEGER", true, 0, null, 1))
        _columnsWaterIntake.put("loggedAt", TableInfo.Column("loggedAt", "INTEGER", true, 0, null, 1))
        _columnsWaterIntake.put("syncId", TableInfo.Column("syncId", "TEXT", true, 0, "''", 1))
        _columnsWaterIntake.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", 1))
        val _foreignKeysWaterIntake: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWaterIntake: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWaterIntake.add(TableInfo.Index("index_water_intake_syncId", true, listOf("syncId"),
            listOf("ASC")))
        val _infoWaterIntake: TableInfo = TableInfo("water_intake", _columnsWaterIntake,
            _foreignKeysWaterIntake, _indicesWaterIntake)
        val _existingWaterIntake: TableInfo = read(connection, "water_intake")
        if (!_infoWaterIntake.equals(_existingWaterIntake)) {
          return ValidationResult(false, """
              |water_intake(com.obdero.fitnessapp.data.WaterIntake).
              | Expected:
              |${_infoWaterIntake}
              | Found:
              |${_existingWaterIntake}
              """.trimMargin())
        }
        val _columnsActiveOutdoorSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsActiveOutdoorSessions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsActiveOutdoorSessions.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsActiveOutdoorSessions.put("pauseReason", TableInfo.Column("pauseReason", "TEXT", false,
            0, null, 1))
        _columnsActiveOutdoorSessions.put("startTimeMillis",
            TableInfo.Column("startTimeMillis", "INTEGER", true, 0, null, 1))
        _columnsActiveOutdoorSessions.put("totalPausedMillis",
            TableInfo.Column("totalPausedMillis", "INTEGER", true, 0, null, 1))
        _columnsActiveOutdoorSessions.put("lastPauseStartMillis",
            TableInfo.Column("lastPauseStartMillis", "INTEGER", false, 0, null, 1))
        _columnsActiveOutdoorSessions.put("distanceMeters", TableInfo.Column("distanceMeters", "REAL",
            true, 0, null, 1))
        _columnsActiveOutdoorSessions.put("stepBaseline", TableInfo.Column("stepBaseline", "REAL",
            false, 0, null, 1))
        _columnsActiveOutdoorSessions.put("sessionSteps", TableInfo.Column("sessionSteps", "INTEGER",
            true, 0, null, 1))
        _columnsActiveOutdoorSessions.put("calories", TableInfo.Column("calories", "REAL", true, 0,
            null, 1))
        _columnsActiveOutdoorSessions.put("runningMeters", TableInfo.Column("runningMeters", "REAL",
            true, 0, "0", 1))
        _columnsActiveOutdoorSessions.put("movingMillis", TableInfo.Column("movingMillis", "INTEGER",
            true, 0, "0", 1))
        _columnsActiveOutdoorSessions.put("splitMarks", TableInfo.Column("splitMarks", "TEXT", true, 0,
            "''", 1))
        _columnsActiveOutdoorSessions.put("lastHeartbeatMillis",
            TableInfo.Column("lastHeartbeatMillis", "INTEGER", true, 0, null, 1))
        _columnsActiveOutdoorSessions.put("activityKind", TableInfo.Column("activityKind", "TEXT", true,
            0, "'running'", 1))
        _columnsActiveOutdoorSessions.put("segments", TableInfo.Column("segments", "TEXT", true, 0,
            "''", 1))
        _columnsActiveOutdoorSessions.put("stepGapMeters", TableInfo.Column("stepGapMeters", "REAL",
            true, 0, "0", 1))
        val _foreignKeysActiveOutdoorSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesActiveOutdoorSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoActiveOutdoorSessions: TableInfo = TableInfo("active_outdoor_sessions",
            _columnsActiveOutdoorSessions, _foreignKeysActiveOutdoorSessions,
            _indicesActiveOutdoorSessions)
        val _existingActiveOutdoorSessions: TableInfo = read(connection, "active_outdoor_sessions")
        if (!_infoActiveOutdoorSessions.equals(_existingActiveOutdoorSessions)) {
          return ValidationResult(false, """
              |active_outdoor_sessions(com.obdero.fitnessapp.data.ActiveOutdoorSession).
              | Expected:
              |${_infoActiveOutdoorSessions}
              | Found:
              |${_existingActiveOutdoorSessions}
              """.trimMargin())
        }
        val _columnsActiveRoutePoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsActiveRoutePoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsActiveRoutePoints.put("sessionId", TableInfo.Column("sessionId", "INTEGER", true, 0,
            null, 1))
        _columnsActiveRoutePoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, 1))
        _columnsActiveRoutePoints.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, 1))
        _columnsActiveRoutePoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, 1))
        _columnsActiveRoutePoints.put("accuracy", TableInfo.Column("accuracy", "REAL", true, 0, null,
            1))
        _columnsActiveRoutePoints.put("steps", TableInfo.Column("steps", "INTEGER", false, 0, null, 1))
        val _foreignKeysActiveRoutePoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysActiveRoutePoints.add(TableInfo.ForeignKey("active_outdoor_sessions", "CASCADE",
            "NO ACTION", listOf("sessionId"), listOf("id")))
        val _indicesActiveRoutePoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesActiveRoutePoints.add(TableInfo.Index("index_active_route_points_sessionId", false,
            listOf("sessionId"), listOf("ASC")))
        val _infoActiveRoutePoints: TableInfo = TableInfo("active_route_points",
            _columnsActiveRoutePoints, _foreignKeysActiveRoutePoints, _indicesActiveRoutePoints)
        val _existingActiveRoutePoints: TableInfo = read(connection, "active_route_points")
        if (!_infoActiveRoutePoints.equals(_existingActiveRoutePoints)) {
          return ValidationResult(false, """
              |active_route_points(com.obdero.fitnessapp.data.ActiveRoutePoint).
              | Expected:
              |${_infoActiveRoutePoints}
              | Found:
              |${_existingActiveRoutePoints}
              """.trimMargin())
        }
        val _columnsSessionTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSessionTemplates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSessionTemplates.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsSessionTemplates.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsSessionTemplates.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
        _columnsSessionTemplates.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0,
            null, 1))
        _columnsSessionTemplates.put("distanceMeters", TableInfo.Column("distanceMeters", "REAL", true,
            0, null, 1))
        _columnsSessionTemplates.put("steps", TableInfo.Column("steps", "INTEGER", true, 0, null, 1))
        _columnsSessionTemplates.put("exercises", TableInfo.Column("exercises", "TEXT", true, 0, null,
            1))
        _columnsSessionTemplates.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsSessionTemplates.put("lastUsedAt", TableInfo.Column("lastUsedAt", "INTEGER", true, 0,
            null, 1))
        _columnsSessionTemplates.put("syncId", TableInfo.Column("syncId", "TEXT", true, 0, "''", 1))
        _columnsSessionTemplates.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            "0", 1))
        val _foreignKeysSessionTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSessionTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSessionTemplates.add(TableInfo.Index("index_session_templates_syncId", true,
            listOf("syncId"), listOf("ASC")))
        val _infoSessionTemplates: TableInfo = TableInfo("session_templates",
            _columnsSessionTemplates, _foreignKeysSessionTemplates, _indicesSessionTemplates)
        val _existingSessionTemplates: TableInfo = read(connection, "session_templates")
        if (!_infoSessionTemplates.equals(_existingSessionTemplates)) {
          return ValidationResult(false, """
              |session_templates(com.obdero.fitnessapp.data.SessionTemplate).
              | Expected:
              |${_infoSessionTemplates}
              | Found:
              |${_existingSessionTemplates}
              """.trimMargin())
        }
        val _columnsCustomExercises: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomExercises.put("id", TableInfo.Column("id", "TEXT", true, 1, null, 1))
        _columnsCustomExercises.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsCustomExercises.put("muscle", TableInfo.Column("muscle", "TEXT", true, 0, null, 1))
        _columnsCustomExercises.put("equipment", TableInfo.Column("equipment", "TEXT", true, 0, null,
            1))
        _columnsCustomExercises.put("tracking", TableInfo.Column("tracking", "TEXT", true, 0, null, 1))
        _columnsCustomExercises.put("archived", TableInfo.Column("archived", "INTEGER", true, 0, "0",
            1))
        _columnsCustomExercises.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsCustomExercises.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0",
            1))
        val _foreignKeysCustomExercises: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomExercises: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomExercises: TableInfo = TableInfo("custom_exercises", _columnsCustomExercises,
            _foreignKeysCustomExercises, _indicesCustomExercises)
        val _existingCustomExercises: TableInfo = read(connection, "custom_exercises")
        if (!_infoCustomExercises.equals(_existingCustomExercises)) {
          return ValidationResult(false, """
              |custom_exercises(com.obdero.fitnessapp.data.CustomExercise).
              | Expected:
              |${_infoCustomExercises}
              | Found:
              |${_existingCustomExercises}
              """.trimMargin())
        }
        val _columnsDailySteps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDailySteps.put("date", TableInfo.Column("date", "INTEGER", true, 1, null, 1))
        _columnsDailySteps.put("steps", TableInfo.Column("steps", "INTEGER", true, 0, null, 1))
        _columnsDailySteps.put("baseline", TableInfo.Column("baseline", "INTEGER", true, 0, null, 1))
        _columnsDailySteps.put("lastRaw", TableInfo.Column("lastRaw", "INTEGER", true, 0, null, 1))
        _columnsDailySteps.put("carriedSteps", TableInfo.Column("carriedSteps", "INTEGER", true, 0,
            null, 1))
        _columnsDailySteps.put("lastReadingAt", TableInfo.Column("lastReadingAt", "INTEGER", true, 0,
            null, 1))
        _columnsDailySteps.put("bootCount", TableInfo.Column("bootCount", "INTEGER", false, 0, null, 1))
        _columnsDailySteps.put("lastEventNanos", TableInfo.Column("lastEventNanos", "INTEGER", true, 0,
            "0", 1))
        val _foreignKeysDailySteps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDailySteps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDailySteps: TableInfo = TableInfo("daily_steps", _columnsDailySteps,
            _foreignKeysDailySteps, _indicesDailySteps)
        val _existingDailySteps: TableInfo = read(connection, "daily_steps")
        if (!_infoDailySteps.equals(_existingDailySteps)) {
          return ValidationResult(false, """
              |daily_steps(com.obdero.fitnessapp.data.DailyStepsEntity).
              | Expected:
              |${_infoDailySteps}
              | Found:
              |${_existingDailySteps}
              """.trimMargin())
        }
        val _columnsPendingChanges: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingChanges.put("collection", TableInfo.Column("collection", "TEXT", true, 1, null,
            1))
        _columnsPendingChanges.put("docId", TableInfo.Column("docId", "TEXT", true, 2, null, 1))
        _columnsPendingChanges.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, 1))
        _columnsPendingChanges.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, 1))
        val _foreignKeysPendingChanges: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingChanges: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingChanges: TableInfo = TableInfo("pending_changes", _columnsPendingChanges,
            _foreignKeysPendingChanges, _indicesPendingChanges)
        val _existingPendingChanges: TableInfo = read(connection, "pending_changes")
        if (!_infoPendingChanges.equals(_existingPendingChanges)) {
          return ValidationResult(false, """
              |pending_changes(com.obdero.fitnessapp.data.PendingChange).
              | Expected:
              |${_infoPendingChanges}
              | Found:
              |${_existingPendingChanges}
              """.trimMargin())
        }
        val _columnsSyncState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSyncState.put("key", TableInfo.Column("key", "TEXT", true, 1, null, 1))
        _columnsSyncState.put("value", TableInfo.Column("value", "INTEGER", true, 0, null, 1))
        val _foreignKeysSyncState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSyncState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSyncState: TableInfo = TableInfo("sync_state", _columnsSyncState,
            _foreignKeysSyncState, _indicesSyncState)
        val _existingSyncState: TableInfo = read(connection, "sync_state")
        if (!_infoSyncState.equals(_existingSyncState)) {
          return ValidationResult(false, """
              |sync_state(com.obdero.fitnessapp.data.SyncStateEntry).
              | Expected:
              |${_infoSyncState}
              | Found:
              |${_existingSyncState}
              """.trimMargin())
        }
        val _columnsRemoteDaySteps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemoteDaySteps.put("date", TableInfo.Column("date", "INTEGER", true, 1, null, 1))
        _columnsRemoteDaySteps.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 2, null, 1))
        _columnsRemoteDaySteps.put("steps", TableInfo.Column("steps", "INTEGER", true, 0, null, 1))
        _columnsRemoteDaySteps.put("phoneId", TableInfo.Column("phoneId", "TEXT", false, 0, null, 1))
        val _foreignKeysRemoteDaySteps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemoteDaySteps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRemoteDaySteps: TableInfo = TableInfo("remote_day_steps", _columnsRemoteDaySteps,
            _foreignKeysRemoteDaySteps, _indicesRemoteDaySteps)
        val _existingRemoteDaySteps: TableInfo = read(connection, "remote_day_steps")
        if (!_infoRemoteDaySteps.equals(_existingRemoteDaySteps)) {
          return ValidationResult(false, """
              |remote_day_steps(com.obdero.fitnessapp.data.RemoteDaySteps).
              | Expected:
              |${_infoRemoteDaySteps}
              | Found:
              |${_existingRemoteDaySteps}
              """.trimMargin())
        }
        val _columnsStepBuckets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStepBuckets.put("endMinute", TableInfo.Column("endMinute", "INTEGER", true, 1, null,
            1))
        _columnsStepBuckets.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, 1))
        _columnsStepBuckets.put("minutes", TableInfo.Column("minutes", "INTEGER", true, 0, null, 1))
        _columnsStepBuckets.put("steps", TableInfo.Column("steps", "INTEGER", true, 0, null, 1))
        val _foreignKeysStepBuckets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStepBuckets: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStepBuckets.add(TableInfo.Index("index_step_buckets_date", false, listOf("date"),
            listOf("ASC")))
        val _infoStepBuckets: TableInfo = TableInfo("step_buckets", _columnsStepBuckets,
            _foreignKeysStepBuckets, _indicesStepBuckets)
        val _existingStepBuckets: TableInfo = read(connection, "step_buckets")
        if (!_infoStepBuckets.equals(_existingStepBuckets)) {
          return ValidationResult(false, """
              |step_buckets(com.obdero.fitnessapp.data.StepBucketEntity).
              | Expected:
              |${_infoStepBuckets}
              | Found:
              |${_existingStepBuckets}
              """.trimMargin())
        }
        val _columnsRawRoutePoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRawRoutePoints.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsRawRoutePoints.put("activeSessionId", TableInfo.Column("activeSessionId", "INTEGER",
            true, 0, null, 1))
        _columnsRawRoutePoints.put("cardioSessionId", TableInfo.Column("cardioSessionId", "INTEGER",
            false, 0, null, 1))
        _columnsRawRoutePoints.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, 1))
        _columnsRawRoutePoints.put("lng", TableInfo.Column("lng", "REAL", true, 0, null, 1))
        _columnsRawRoutePoints.put("accuracy", TableInfo.Column("accuracy", "REAL", true, 0, null, 1))
        _columnsRawRoutePoints.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        _columnsRawRoutePoints.put("accepted", TableInfo.Column("accepted", "INTEGER", true, 0, null,
            1))
        val _foreignKeysRawRoutePoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRawRoutePoints: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRawRoutePoints.add(TableInfo.Index("index_raw_route_points_activeSessionId", false,
            listOf("activeSessionId"), listOf("ASC")))
        _indicesRawRoutePoints.add(TableInfo.Index("index_raw_route_points_cardioSessionId", false,
            listOf("cardioSessionId"), listOf("ASC")))
        val _infoRawRoutePoints: TableInfo = TableInfo("raw_route_points", _columnsRawRoutePoints,
            _foreignKeysRawRoutePoints, _indicesRawRoutePoints)
        val _existingRawRoutePoints: TableInfo = read(connection, "raw_route_points")
        if (!_infoRawRoutePoints.equals(_existingRawRoutePoints)) {
          return ValidationResult(false, """
              |raw_route_points(com.obdero.fitnessapp.data.RawRoutePoint).
              | Expected:
              |${_infoRawRoutePoints}
              | Found:
              |${_existingRawRoutePoints}
              """.trimMargin())
        }
        val _columnsGoalSnapshots: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGoalSnapshots.put("date", TableInfo.Column("date", "INTEGER", true, 1, null, 1))
        _columnsGoalSnapshots.put("targets", TableInfo.Column("targets", "TEXT", true, 0, null, 1))
        _columnsGoalSnapshots.put("waterMl", TableInfo.Column("waterMl", "INTEGER", true, 0, null, 1))
        _columnsGoalSnapshots.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        val _foreignKeysGoalSnapshots: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGoalSnapshots: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGoalSnapshots: TableInfo = TableInfo("goal_snapshots", _columnsGoalSnapshots,
            _foreignKeysGoalSnapshots, _indicesGoalSnapshots)
        val _existingGoalSnapshots: TableInfo = read(connection, "goal_snapshots")
        if (!_infoGoalSnapshots.equals(_existingGoalSnapshots)) {
          return ValidationResult(false, """
              |goal_snapshots(com.obdero.fitnessapp.data.GoalSnapshotEntity).
              | Expected:
              |${_infoGoalSnapshots}
              | Found:
              |${_existingGoalSnapshots}
              """.trimMargin())
        }
        val _columnsStreakDays: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStreakDays.put("date", TableInfo.Column("date", "INTEGER", true, 1, null, 1))
        _columnsStreakDays.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        val _foreignKeysStreakDays: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStreakDays: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStreakDays: TableInfo = TableInfo("streak_days", _columnsStreakDays,
            _foreignKeysStreakDays, _indicesStreakDays)
        val _existingStreakDays: TableInfo = read(connection, "streak_days")
        if (!_infoStreakDays.equals(_existingStreakDays)) {
          return ValidationResult(false, """
              |streak_days(com.obdero.fitnessapp.data.StreakDayEntity).
              | Expected:
              |${_infoStreakDays}
              | Found:
              |${_existingStreakDays}
              """.trimMargin())
        }
        val _columnsXpEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsXpEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsXpEvents.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsXpEvents.put("sourceId", TableInfo.Column("sourceId", "TEXT", true, 0, null, 1))
        _columnsXpEvents.put("amount", TableInfo.Column("amount", "INTEGER", true, 0, null, 1))
        _columnsXpEvents.put("localDate", TableInfo.Column("localDate", "INTEGER", true, 0, null, 1))
        _columnsXpEvents.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysXpEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesXpEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesXpEvents.add(TableInfo.Index("index_xp_events_type_sourceId", true, listOf("type",
            "sourceId"), listOf("ASC", "ASC")))
        _indicesXpEvents.add(TableInfo.Index("index_xp_events_localDate", false, listOf("localDate"),
            listOf("ASC")))
        val _infoXpEvents: TableInfo = TableInfo("xp_events", _columnsXpEvents, _foreignKeysXpEvents,
            _indicesXpEvents)
        val _existingXpEvents: TableInfo = read(connection, "xp_events")
        if (!_infoXpEvents.equals(_existingXpEvents)) {
          return ValidationResult(false, """
              |xp_events(com.obdero.fitnessapp.data.XpEvent).
              | Expected:
              |${_infoXpEvents}
              | Found:
              |${_existingXpEvents}
              """.trimMargin())
        }
        val _columnsProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProgress.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsProgress.put("backfillDone", TableInfo.Column("backfillDone", "INTEGER", true, 0, "0",
            1))
        _columnsProgress.put("backfillFromDay", TableInfo.Column("backfillFromDay", "INTEGER", false,
            0, null, 1))
        _columnsProgress.put("backfillXp", TableInfo.Column("backfillXp", "INTEGER", true, 0, "0", 1))
        _columnsProgress.put("backfillIntroSeen", TableInfo.Column("backfillIntroSeen", "INTEGER", true,
            0, "1", 1))
        _columnsProgress.put("lastCelebratedLevel",
            TableInfo.Column("lastCelebratedLevel", "INTEGER", true, 0, "1", 1))
        _columnsProgress.put("highestLevel", TableInfo.Column("highestLevel", "INTEGER", true, 0, "1",
            1))
        _columnsProgress.put("frame", TableInfo.Column("frame", "TEXT", false, 0, null, 1))
        _columnsProgress.put("title", TableInfo.Column("title", "TEXT", false, 0, null, 1))
        _columnsProgress.put("animatedRing", TableInfo.Column("animatedRing", "INTEGER", true, 0, "1",
            1))
        _columnsProgress.put("claimedLevels", TableInfo.Column("claimedLevels", "TEXT", true, 0, "''",
            1))
        _columnsProgress.put("frameChosenByUser", TableInfo.Column("frameChosenByUser", "INTEGER", true,
            0, "0", 1))
        _columnsProgress.put("celebratedRewardLevels",
            TableInfo.Column("celebratedRewardLevels", "TEXT", true, 0, "''", 1))
        _columnsProgress.put("lockerSeenLevels", TableInfo.Column("lockerSeenLevels", "TEXT", true, 0,
            "''", 1))
        _columnsProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", 1))
        val _foreignKeysProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProgress: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProgress: TableInfo = TableInfo("progress", _columnsProgress, _foreignKeysProgress,
            _indicesProgress)
        val _existingProgress: TableInfo = read(connection, "progress")
        if (!_infoProgress.equals(_existingProgress)) {
          return ValidationResult(false, """
              |progress(com.obdero.fitnessapp.data.ProgressState).
              | Expected:
              |${_infoProgress}
              | Found:
              |${_existingProgress}
              """.trimMargin())
        }
        val _columnsWalkRunLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWalkRunLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWalkRunLog.put("activeSessionId", TableInfo.Column("activeSessionId", "INTEGER", true,
            0, null, 1))
        _columnsWalkRunLog.put("ms", TableInfo.Column("ms", "INTEGER", true, 0, null, 1))
        _columnsWalkRunLog.put("movingMs", TableInfo.Column("movingMs", "INTEGER", true, 0, null, 1))
        _columnsWalkRunLog.put("moving", TableInfo.Column("moving", "INTEGER", true, 0, null, 1))
        _columnsWalkRunLog.put("meters", TableInfo.Column("meters", "REAL", true, 0, null, 1))
        _columnsWalkRunLog.put("steps", TableInfo.Column("steps", "INTEGER", false, 0, null, 1))
        _columnsWalkRunLog.put("speeds", TableInfo.Column("speeds", "TEXT", true, 0, null, 1))
        _columnsWalkRunLog.put("gps", TableInfo.Column("gps", "TEXT", true, 0, null, 1))
        _columnsWalkRunLog.put("stepTimes", TableInfo.Column("stepTimes", "TEXT", true, 0, null, 1))
        _columnsWalkRunLog.put("stepDelays", TableInfo.Column("stepDelays", "TEXT", true, 0, null, 1))
        _columnsWalkRunLog.put("accN", TableInfo.Column("accN", "INTEGER", true, 0, null, 1))
        _columnsWalkRunLog.put("accSum", TableInfo.Column("accSum", "REAL", true, 0, null, 1))
        _columnsWalkRunLog.put("accSumSq", TableInfo.Column("accSumSq", "REAL", true, 0, null, 1))
        _columnsWalkRunLog.put("batched", TableInfo.Column("batched", "INTEGER", true, 0, null, 1))
        _columnsWalkRunLog.put("manual", TableInfo.Column("manual", "TEXT", false, 0, null, 1))
        _columnsWalkRunLog.put("speed", TableInfo.Column("speed", "REAL", false, 0, null, 1))
        _columnsWalkRunLog.put("speedFromGps", TableInfo.Column("speedFromGps", "INTEGER", true, 0,
            null, 1))
        _columnsWalkRunLog.put("cadence", TableInfo.Column("cadence", "REAL", false, 0, null, 1))
        _columnsWalkRunLog.put("intensity", TableInfo.Column("intensity", "REAL", false, 0, null, 1))
        _columnsWalkRunLog.put("kind", TableInfo.Column("kind", "TEXT", false, 0, null, 1))
        val _foreignKeysWalkRunLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWalkRunLog: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWalkRunLog.add(TableInfo.Index("index_walk_run_log_activeSessionId", false,
            listOf("activeSessionId"), listOf("ASC")))
        val _infoWalkRunLog: TableInfo = TableInfo("walk_run_log", _columnsWalkRunLog,
            _foreignKeysWalkRunLog, _indicesWalkRunLog)
        val _existingWalkRunLog: TableInfo = read(connection, "walk_run_log")
        if (!_infoWalkRunLog.equals(_existingWalkRunLog)) {
          return ValidationResult(false, """
              |walk_run_log(com.obdero.fitnessapp.data.WalkRunLogEntry).
              | Expected:
              |${_infoWalkRunLog}
              | Found:
              |${_existingWalkRunLog}
              """.trimMargin())
        }
        val _columnsFriendResults: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFriendResults.put("periodId", TableInfo.Column("periodId", "TEXT", true, 1, null, 1))
        _columnsFriendResults.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, 1))
        _columnsFriendResults.put("winnerUids", TableInfo.Column("winnerUids", "TEXT", true, 0, null,
            1))
        _columnsFriendResults.put("winnerNames", TableInfo.Column("winnerNames", "TEXT", true, 0, null,
            1))
        _columnsFriendResults.put("winnerSteps", TableInfo.Column("winnerSteps", "INTEGER", true, 0,
            null, 1))
        _columnsFriendResults.put("myRank", TableInfo.Column("myRank", "INTEGER", false, 0, null, 1))
        _columnsFriendResults.put("participants", TableInfo.Column("participants", "INTEGER", true, 0,
            null, 1))
        _columnsFriendResults.put("iWon", TableInfo.Column("iWon", "INTEGER", true, 0, null, 1))
        _columnsFriendResults.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        _columnsFriendResults.put("bannerSeen", TableInfo.Column("bannerSeen", "INTEGER", true, 0, "0",
            1))
        _columnsFriendResults.put("achParticipants",
            TableInfo.Column("achParticipants", "INTEGER", true, 0, "0", 1))
        _columnsFriendResults.put("achRank", TableInfo.Column("achRank", "INTEGER", false, 0, null, 1))
        _columnsFriendResults.put("achWon", TableInfo.Column("achWon", "INTEGER", true, 0, "0", 1))
        _columnsFriendResults.put("achLast", TableInfo.Column("achLast", "INTEGER", true, 0, "0", 1))
        val _foreignKeysFriendResults: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFriendResults: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFriendResults: TableInfo = TableInfo("friend_results", _columnsFriendResults,
            _foreignKeysFriendResults, _indicesFriendResults)
        val _existingFriendResults: TableInfo = read(connection, "friend_results")
        if (!_infoFriendResults.equals(_existingFriendResults)) {
          return ValidationResult(false, """
              |friend_results(com.obdero.fitnessapp.data.FriendResultEntity).
              | Expected:
              |${_infoFriendResults}
              | Found:
              |${_existingFriendResults}
              """.trimMargin())
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "workout_sessions",
        "exercise_sets", "cardio_sessions", "route_points", "achievements", "daily_goals",
        "daily_goal_completions", "daily_streak", "user_profile", "water_intake",
        "active_outdoor_sessions", "active_route_points", "session_templates", "custom_exercises",
        "daily_steps", "pending_changes", "sync_state", "remote_day_steps", "step_buckets",
        "raw_route_points", "goal_snapshots", "streak_days", "xp_events", "progress",
        "walk_run_log", "friend_results")
  }

  public override fun clearAllTables() {
    super.performClear(true, "workout_sessions", "exercise_sets", "cardio_sessions", "route_points",
        "achievements", "daily_goals", "daily_goal_completions", "daily_streak", "user_profile",
        "water_intake", "active_outdoor_sessions", "active_route_points", "session_templates",
        "custom_exercises", "daily_steps", "pending_changes", "sync_state", "remote_day_steps",
        "step_buckets", "raw_route_points", "goal_snapshots", "streak_days", "xp_events", "progress",
        "walk_run_log", "friend_results")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(WorkoutDao::class, WorkoutDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CardioDao::class, CardioDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AchievementDao::class, AchievementDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DailyGoalDao::class, DailyGoalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DailyStreakDao::class, DailyStreakDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(UserProfileDao::class, UserProfileDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WaterIntakeDao::class, WaterIntakeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SessionTemplateDao::class, SessionTemplateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DailyStepsDao::class, DailyStepsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SyncDao::class, SyncDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StepBucketDao::class, StepBucketDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StreakDayDao::class, StreakDayDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(XpDao::class, XpDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FriendResultDao::class, FriendResultDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CustomExerciseDao::class, CustomExerciseDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun workoutDao(): WorkoutDao = _workoutDao.value

  public override fun cardioDao(): CardioDao = _cardioDao.value

  public override fun achievementDao(): AchievementDao = _achievementDao.value

  public override fun dailyGoalDao(): DailyGoalDao = _dailyGoalDao.value

  public override fun dailyStreakDao(): DailyStreakDao = _dailyStreakDao.value

  public override fun userProfileDao(): UserProfileDao = _userProfileDao.value

  public override fun waterIntakeDao(): WaterIntakeDao = _waterIntakeDao.value

  public override fun sessionTemplateDao(): SessionTemplateDao = _sessionTemplateDao.value

  public override fun dailyStepsDao(): DailyStepsDao = _dailyStepsDao.value

  public override fun syncDao(): SyncDao = _syncDao.value

  public override fun stepBucketDao(): StepBucketDao = _stepBucketDao.value

  public override fun streakDayDao(): StreakDayDao = _streakDayDao.value

  public override fun xpDao(): XpDao = _xpDao.value

  public override fun friendResultDao(): FriendResultDao = _friendResultDao.value

  public override fun customExerciseDao(): CustomExerciseDao = _customExerciseDao.value
}
