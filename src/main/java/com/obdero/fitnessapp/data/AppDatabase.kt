/*
 * Defines the per-account Room database and the upgrade path for its file: a fixed entity list at
 * schema version 34, a chain of hand-written migrations from version 8 upward, and a cache of open
 * instances keyed by account id. forUser is the entry point. Under a lock it returns the cached
 * instance, or on first use it moves a pre-account database file into the account's file name and
 * then builds the database with every migration and a callback that runs on each open.
 * deleteForUser closes and evicts the cached instance before deleting the file, and both methods
 * rely on the same lock and on fileNameFor for naming. Most migrations add tables or columns with
 * defaults; a few also backfill rows, and two read the streak row with id 0 through StreakEngine
 * before writing it back.
 */
package com.obdero.fitnessapp.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.obdero.fitnessapp.streak.DayStatus
import com.obdero.fitnessapp.streak.StreakEngine
import java.io.File

/**
 * One Room database per account.
 */
@Database(
    entities = [
        WorkoutSession::class, ExerciseSet::class, CardioSession::class, RoutePoint::class, Achievement::class,
        DailyGoal::class, DailyGoalCompletion::class, DailyStreak::class, UserProfile::class, WaterIntake::class,
        ActiveOutdoorSession::class, ActiveRoutePoint::class, SessionTemplate::class, CustomExercise::class,
        DailyStepsEntity::class, PendingChange::class, SyncStateEntry::class, RemoteDaySteps::class,
        StepBucketEntity::class, RawRoutePoint::class, GoalSnapshotEntity::class, StreakDayEntity::class,
        XpEvent::class, ProgressState::class, WalkRunLogEntry::class, FriendResultEntity::class,
    ],
    version = 34
)
@TypeConverters(LocalDateConverter::class)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates each DAO implementation. Every DAO obtained from one instance works on that
     * instance's single account file, so DAOs from two accounts' instances never see each other's
     * rows.
     */
    abstract fun userProfileDao(): UserProfileDao
    abstract fun workoutDao(): WorkoutDao
    abstract fun cardioDao(): CardioDao
    abstract fun achievementDao(): AchievementDao
    abstract fun dailyGoalDao(): DailyGoalDao
    abstract fun waterIntakeDao(): WaterIntakeDao
    abstract fun dailyStepsDao(): DailyStepsDao
    abstract fun sessionTemplateDao(): SessionTemplateDao
    abstract fun stepBucketDao(): StepBucketDao
    abstract fun dailyStreakDao(): DailyStreakDao
    abstract fun streakDayDao(): StreakDayDao
    abstract fun friendResultDao(): com.obdero.fitnessapp.data.FriendResultDao
    abstract fun customExerciseDao(): com.obdero.fitnessapp.data.CustomExerciseDao
    abstract fun syncDao(): SyncDao
    abstract fun xpDao(): XpDao

    companion object {
        /**
         * Adds the tables for an outdoor session that is still running. Each route point row
         * points at its session with ON DELETE CASCADE, so deleting a session row also removes its
         * points, as long as foreign keys are enforced on the connection.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `active_outdoor_sessions` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `state` TEXT NOT NULL,
                        `pauseReason` TEXT,
                        `startTimeMillis` INTEGER NOT NULL,
                        `totalPausedMillis` INTEGER NOT NULL,
                        `lastPauseStartMillis` INTEGER,
                        `distanceMeters` REAL NOT NULL,
                        `stepBaseline` REAL,
                        `sessionSteps` INTEGER NOT NULL,
                        `calories` REAL NOT NULL,
                        `lastHeartbeatMillis` INTEGER NOT NULL
                    )
                """.trimIndent()
                )
                // This table must be created after active_outdoor_sessions because its FOREIGN KEY
                // clause names that table.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `active_route_points` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `sessionId` INTEGER NOT NULL,
                        `lat` REAL NOT NULL,
                        `lng` REAL NOT NULL,
                        `timestamp` INTEGER NOT NULL,
                        `accuracy` REAL NOT NULL,
                        FOREIGN KEY(`sessionId`) REFERENCES `active_outdoor_sessions`(`id`) ON DELETE CASCADE
                    )
                """.trimIndent()
                )
                // The index name follows Room's index_<table>_<column> pattern, which lets Room's
                // schema check match it against the entity.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_active_route_points_sessionId` ON `active_route_points` (`sessionId`)")
            }
        }

        /**
         * SQLite can only add a NOT NULL column when a default is given, so notes starts as an
         * empty string and createdAt starts as 0 on existing rows. dateOfBirth is nullable, so it
         * needs no default.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `cardio_sessions` ADD COLUMN `notes` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `user_profile` ADD COLUMN `dateOfBirth` INTEGER")
                db.execSQL("ALTER TABLE `user_profile` ADD COLUMN `createdAt` INTEGER NOT NULL DEFAULT 0")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `session_templates` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `name` TEXT NOT NULL,
                        `type` TEXT NOT NULL,
                        `notes` TEXT NOT NULL,
                        `durationSec` INTEGER NOT NULL,
                        `distanceMeters` REAL NOT NULL,
                        `steps` INTEGER NOT NULL,
                        `exercises` TEXT NOT NULL,
                        `createdAt` INTEGER NOT NULL,
                        `lastUsedAt` INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * daily_steps has one row per day, keyed by the converted date value, so a second write
         * for the same day must replace or update the row rather than insert a new one.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `daily_steps` (
                        `date` INTEGER NOT NULL,
                        `steps` INTEGER NOT NULL,
                        `baseline` INTEGER NOT NULL,
                        `lastRaw` INTEGER NOT NULL,
                        `carriedSteps` INTEGER NOT NULL,
                        `lastReadingAt` INTEGER NOT NULL,
                        PRIMARY KEY(`date`)
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Gives each content table a text syncId and a millisecond updatedAt, then makes syncId
         * unique per table. The work is ordered: columns first, then the backfill, then the unique
         * index. Building the index before the backfill would fail on any table with two or more
         * rows, because they would all hold the default empty string.
         */
        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // --- id -> syncId ---
                val newUuid =
                    "lower(hex(randomblob(4)) || '-' || hex(randomblob(2)) || '-4' || " +
                    "substr(hex(randomblob(2)), 2) || '-' || " +
                    "substr('89ab', 1 + (abs(random()) % 4), 1) || " +
                    "substr(hex(randomblob(2)), 2) || '-' || hex(randomblob(6)))"
                // Maps each table to the SQL expression used for its initial updatedAt. A linked
                // map keeps a fixed table order. daily_goals has no timestamp of its own, so it
                // takes the current Unix seconds times 1000. For session_templates, the
                // two-argument MAX picks the larger value: createdAt 5000 and lastUsedAt 9000 give
                // 9000.
                val contentTables = linkedMapOf(
                    "workout_sessions" to "date",
                    "cardio_sessions" to "date",
                    "water_intake" to "loggedAt",
                    "daily_goals" to "(CAST(strftime('%s', 'now') AS INTEGER) * 1000)",
                    "session_templates" to "MAX(createdAt, lastUsedAt)"
                )
                // Both ALTERs run before the UPDATE because the UPDATE writes to the new columns.
                contentTables.forEach { (table, updatedAtExpr) ->
                    db.execSQL("ALTER TABLE `$table` ADD COLUMN `syncId` TEXT NOT NULL DEFAULT ''")
                    db.execSQL("ALTER TABLE `$table` ADD COLUMN `updatedAt` INTEGER NOT NULL DEFAULT 0")
                    // Every existing row gets a random UUID as its syncId.
                    db.execSQL("UPDATE `$table` SET `syncId` = $newUuid, `updatedAt` = $updatedAtExpr")
                }
                // Stable ids for the built-in goals.
                db.execSQL("UPDATE `daily_goals` SET `syncId` = 'builtin-' || `id` WHERE `isCustom` = 0")
                // This runs after the built-in goals are given 'builtin-' plus their integer id.
                // Those ids are the table's own unique keys, so the new values cannot clash with
                // each other in the unique index.
                contentTables.keys.forEach { table ->
                    db.execSQL(
                        "CREATE UNIQUE INDEX IF NOT EXISTS `index_${table}_syncId` ON `$table` (`syncId`)"
                    )
                }

                // --- profile ---
                db.execSQL("ALTER TABLE `user_profile` ADD COLUMN `updatedAt` INTEGER NOT NULL DEFAULT 0")
                // The profile gets updatedAt but no syncId. Every profile row is stamped with the
                // current time in milliseconds, which is seconds from strftime multiplied by 1000.
                db.execSQL("UPDATE `user_profile` SET `updatedAt` = (CAST(strftime('%s', 'now') AS INTEGER) * 1000)")
            }
        }

        /**
         * pending_changes keeps at most one row per collection and docId pair, sync_state is a
         * key-to-integer table, and remote_day_steps keeps one row per date and deviceId. All
         * three tables exist before SyncTriggers.queueEverything runs on the same connection.
         */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `pending_changes` (" +
                            "`collection` TEXT NOT NULL, `docId` TEXT NOT NULL, " +
                            "`deleted` INTEGER NOT NULL, `seq` INTEGER NOT NULL, " +
                            "PRIMARY KEY(`collection`, `docId`))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `sync_state` (" +
                            "`key` TEXT NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`key`))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `remote_day_steps` (" +
                            "`date` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, " +
                            "`steps` INTEGER NOT NULL, PRIMARY KEY(`date`, `deviceId`))"
                )
                // Migration does not fire the create callback, so queue the
                // upgrading account's data here directly.
                SyncTriggers.queueEverything(db)
            }
        }

        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column is nullable with no default, so every existing remote_day_steps row
                // reads NULL for phoneId.
                db.execSQL("ALTER TABLE `remote_day_steps` ADD COLUMN `phoneId` TEXT")
            }
        }

        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing cardio sessions get manualEntry = 0, which counts as false in Room's
                // integer form of Boolean.
                db.execSQL("ALTER TABLE `cardio_sessions` ADD COLUMN `manualEntry` INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The defaults differ: cardio sessions that already exist get an empty
                // activityKind, while an in-progress outdoor session is assumed to be 'running'.
                db.execSQL("ALTER TABLE `cardio_sessions` ADD COLUMN `activityKind` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `active_outdoor_sessions` ADD COLUMN `activityKind` TEXT NOT NULL DEFAULT 'running'")
            }
        }

        val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Nullable BLOB, so profiles without a photo stay NULL rather than holding empty
                // bytes.
                db.execSQL("ALTER TABLE `user_profile` ADD COLUMN `photoJpeg` BLOB")
            }
        }

        val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // seenAt is added as NULL for every row before the UPDATE copies dateUnlocked into
                // it.
                db.execSQL("ALTER TABLE `achievements` ADD COLUMN `seenAt` INTEGER")
                // Already-unlocked achievements count as seen; rows without an
                // unlock date stay unseen.
                db.execSQL("UPDATE `achievements` SET `seenAt` = `dateUnlocked` WHERE `dateUnlocked` IS NOT NULL")
            }
        }

        val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These are the new profile fields. The flags are INTEGER 0/1 with default 0, and
                // sex stays NULL until it is set.
                db.execSQL("ALTER TABLE `user_profile` ADD COLUMN `sex` TEXT")
                db.execSQL("ALTER TABLE `user_profile` ADD COLUMN `pregnant` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `user_profile` ADD COLUMN `breastfeeding` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `user_profile` ADD COLUMN `waterGoalSuggested` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `user_profile` ADD COLUMN `waterSuggestionSeenMl` INTEGER NOT NULL DEFAULT 0")
                // waterGoalNotice shares the default 0 of the other flags and is only raised by
                // the UPDATE below.
                db.execSQL("ALTER TABLE `user_profile` ADD COLUMN `waterGoalNotice` INTEGER NOT NULL DEFAULT 0")
                // An unedited 3000 ml goal on a complete profile is treated as
                // already suggested.
                db.execSQL(
                    "UPDATE `user_profile` SET `waterGoalSuggested` = 1, `waterGoalNotice` = 1 " +
                    "WHERE `dailyWaterGoalMl` = 3000 AND `heightCm` > 0 AND `weightKg` > 0"
                )
            }
        }

        /**
         * step_buckets is keyed by endMinute alone, so two buckets cannot end on the same minute.
         * The separate date index supports lookups by day.
         */
        val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `step_buckets` (" +
                    "`endMinute` INTEGER NOT NULL, `date` INTEGER NOT NULL, " +
                    "`minutes` INTEGER NOT NULL, `steps` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`endMinute`))"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_step_buckets_date` ON `step_buckets` (`date`)")
                // Existing workouts read durationSec 0, and existing outdoor sessions read
                // runningMeters 0.
                db.execSQL("ALTER TABLE `workout_sessions` ADD COLUMN `durationSec` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `user_profile` ADD COLUMN `strideCustom` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `active_outdoor_sessions` ADD COLUMN `runningMeters` REAL NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `cardio_sessions` ADD COLUMN `movingSec` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `cardio_sessions` ADD COLUMN `splitMarks` TEXT NOT NULL DEFAULT ''")
                // The original distance and pace columns are nullable, so sessions that already
                // exist have NULL there, not 0.
                db.execSQL("ALTER TABLE `cardio_sessions` ADD COLUMN `originalDistanceMeters` REAL")
                db.execSQL("ALTER TABLE `cardio_sessions` ADD COLUMN `originalAvgPace` REAL")
                db.execSQL("ALTER TABLE `cardio_sessions` ADD COLUMN `savedAsWalk` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `active_outdoor_sessions` ADD COLUMN `movingMillis` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `active_outdoor_sessions` ADD COLUMN `splitMarks` TEXT NOT NULL DEFAULT ''")
                // Raw GPS fixes are kept with an accepted flag next to the route points.
                // cardioSessionId is nullable because a fix can be stored while only the active
                // session id is known.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `raw_route_points` (" +
                            "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "`activeSessionId` INTEGER NOT NULL, `cardioSessionId` INTEGER, " +
                            "`lat` REAL NOT NULL, `lng` REAL NOT NULL, " +
                            "`accuracy` REAL NOT NULL, `timestamp` INTEGER NOT NULL, " +
                            "`accepted` INTEGER NOT NULL)"
                )
                // The two indexes cover lookups by the active session id and by the saved cardio
                // session id.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_raw_route_points_activeSessionId` ON `raw_route_points` (`activeSessionId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_raw_route_points_cardioSessionId` ON `raw_route_points` (`cardioSessionId`)")
            }
        }

        val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // goal_snapshots and streak_days each hold at most one row per date, because date
                // is their only primary key.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `goal_snapshots` (" +
                    "`date` INTEGER NOT NULL, `targets` TEXT NOT NULL, " +
                    "`waterMl` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`date`))"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `streak_days` (" +
                    "`date` INTEGER NOT NULL, `status` TEXT NOT NULL, " +
                    "PRIMARY KEY(`date`))"
                )
                // New streak fields start as follows for the existing row: base 0, saversLeft 3,
                // daysTowardNextSaver 0, and the last evaluated and saved days NULL.
                db.execSQL("ALTER TABLE `daily_streak` ADD COLUMN `base` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `daily_streak` ADD COLUMN `saversLeft` INTEGER NOT NULL DEFAULT 3")
                db.execSQL("ALTER TABLE `daily_streak` ADD COLUMN `daysTowardNextSaver` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `daily_streak` ADD COLUMN `lastEvaluatedDay` INTEGER")
                db.execSQL("ALTER TABLE `daily_streak` ADD COLUMN `lastSavedDay` INTEGER")
                db.execSQL("ALTER TABLE `daily_streak` ADD COLUMN `lastSavedStreak` INTEGER NOT NULL DEFAULT 0")
                // 1 = no notice pending for upgraded rows.
                db.execSQL("ALTER TABLE `daily_streak` ADD COLUMN `saverNoticeSeen` INTEGER NOT NULL DEFAULT 1")
                // updatedAt 0 on the upgraded streak row is older than any real millisecond
                // timestamp.
                db.execSQL("ALTER TABLE `daily_streak` ADD COLUMN `updatedAt` INTEGER NOT NULL DEFAULT 0")
                // No backfill of streak_days.
            }
        }

        /**
         * xp_events gets its own AUTOINCREMENT id, and progress is keyed by a plain integer id.
         */
        val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `xp_events` (" +
                            "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "`type` TEXT NOT NULL, `sourceId` TEXT NOT NULL, " +
                            "`amount` INTEGER NOT NULL, `localDate` INTEGER NOT NULL, " +
                            "`createdAt` INTEGER NOT NULL)"
                )
                // The unique index allows at most one xp_events row per (type, sourceId) pair, so
                // a second insert for the same pair conflicts.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_xp_events_type_sourceId` ON `xp_events` (`type`, `sourceId`)")
                // Non-unique index for reading events by localDate.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_xp_events_localDate` ON `xp_events` (`localDate`)")
                // Existing accounts get defaults in progress as follows: backfillIntroSeen 1,
                // lastCelebratedLevel and highestLevel 1, animatedRing 1, and frame and title
                // NULL.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `progress` (" +
                            "`id` INTEGER NOT NULL, `backfillDone` INTEGER NOT NULL DEFAULT 0, " +
                            "`backfillFromDay` INTEGER, `backfillXp` INTEGER NOT NULL DEFAULT 0, " +
                            "`backfillIntroSeen` INTEGER NOT NULL DEFAULT 1, " +
                            "`lastCelebratedLevel` INTEGER NOT NULL DEFAULT 1, " +
                            "`highestLevel` INTEGER NOT NULL DEFAULT 1, " +
                            "`frame` TEXT, `title` TEXT, `animatedRing` INTEGER NOT NULL DEFAULT 1, " +
                            "`updatedAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))"
                )
            }
        }

        val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // claimedLevels starts as an empty string; migration 28 to 29 later copies it into
                // two new columns.
                db.execSQL("ALTER TABLE `progress` ADD COLUMN `claimedLevels` TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `cardio_sessions` ADD COLUMN `title` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `cardio_sessions` ADD COLUMN `segments` TEXT NOT NULL DEFAULT ''")
                // Nullable INTEGER: existing points have no step samples.
                db.execSQL("ALTER TABLE `route_points` ADD COLUMN `steps` INTEGER")
                db.execSQL("ALTER TABLE `active_route_points` ADD COLUMN `steps` INTEGER")
                db.execSQL("ALTER TABLE `active_outdoor_sessions` ADD COLUMN `segments` TEXT NOT NULL DEFAULT ''")
            }
        }

        val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // bootCount is nullable, so existing day rows read NULL, and lastEventNanos starts
                // at 0.
                db.execSQL("ALTER TABLE `daily_steps` ADD COLUMN `bootCount` INTEGER")
                db.execSQL("ALTER TABLE `daily_steps` ADD COLUMN `lastEventNanos` INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // walk_run_log rows belong to an active session through activeSessionId, which has
                // an index but no foreign key. The nullable columns (steps, manual, speed,
                // cadence, intensity, kind) read NULL when no value was stored.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `walk_run_log` (" +
                            "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "`activeSessionId` INTEGER NOT NULL, `ms` INTEGER NOT NULL, " +
                            "`movingMs` INTEGER NOT NULL, `moving` INTEGER NOT NULL, " +
                            "`meters` REAL NOT NULL, `steps` INTEGER, " +
                            "`speeds` TEXT NOT NULL, `gps` TEXT NOT NULL, " +
                            "`stepTimes` TEXT NOT NULL, `stepDelays` TEXT NOT NULL, " +
                            "`accN` INTEGER NOT NULL, `accSum` REAL NOT NULL, " +
                            "`accSumSq` REAL NOT NULL, `batched` INTEGER NOT NULL, " +
                            "`manual` TEXT, `speed` REAL, " +
                            "`speedFromGps` INTEGER NOT NULL, " +
                            "`cadence` REAL, `intensity` REAL, `kind` TEXT)"
                )
                // This index serves reads that filter walk_run_log by activeSessionId.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_walk_run_log_activeSessionId` ON `walk_run_log` (`activeSessionId`)")
            }
        }

        val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both session tables get stepGapMeters starting at 0.
                db.execSQL("ALTER TABLE `cardio_sessions` ADD COLUMN `stepGapMeters` REAL NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `active_outdoor_sessions` ADD COLUMN `stepGapMeters` REAL NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Upgraders keep an existing frame as user-chosen, and their
                // claimed levels count as already celebrated and seen.
                db.execSQL("ALTER TABLE `progress` ADD COLUMN `frameChosenByUser` INTEGER NOT NULL DEFAULT 0")
                // The two new level lists are added with empty defaults. The UPDATE below then
                // fills both from claimedLevels for every progress row.
                db.execSQL("ALTER TABLE `progress` ADD COLUMN `celebratedRewardLevels` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `progress` ADD COLUMN `lockerSeenLevels` TEXT NOT NULL DEFAULT ''")
                // The CASE maps frame to a flag: a row with any non-NULL frame gets
                // frameChosenByUser = 1, and a NULL frame gets 0.
                db.execSQL(
                    "UPDATE `progress` SET " +
                            "`frameChosenByUser` = CASE WHEN `frame` IS NOT NULL THEN 1 ELSE 0 END, " +
                            "`celebratedRewardLevels` = `claimedLevels`, " +
                            "`lockerSeenLevels` = `claimedLevels`"
                )
            }
        }

        /**
         * Adds the saver-earned columns, then recomputes daysTowardNextSaver for the streak row
         * with id 0 from its day history. saverEarnedNoticeSeen defaults to 1, so no notice is
         * pending on upgrade.
         */
        val MIGRATION_29_30 = object : Migration(29, 30) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `daily_streak` ADD COLUMN `lastSaverEarnedDay` INTEGER")
                db.execSQL("ALTER TABLE `daily_streak` ADD COLUMN `saverEarnedNoticeSeen` INTEGER NOT NULL DEFAULT 1")

                // Because use is inline, the bare return exits migrate itself. Without a streak
                // row, nothing is recomputed, but the two new columns are already added.
                val saversLeft = db.query("SELECT saversLeft FROM daily_streak WHERE id = 0")
                    .use { if (!it.moveToFirst()) return; it.getInt(0) }
                // Unknown status names are skipped.
                val statuses = db.query("SELECT status FROM streak_days ORDER BY date").use { c ->
                    buildList {
                        // DayStatus.valueOf throws for a name that has no matching constant.
                        // runCatching turns that into null, and the null is dropped, so statuses
                        // keeps date order minus those rows.
                        while (c.moveToNext()) runCatching { DayStatus.valueOf(c.getString(0)) }
                            .getOrNull()?.let(::add)
                    }
                }
                // The ordered statuses, the current saversLeft and the number 7 are passed to
                // StreakEngine.recountTowardNextSaver. Its result is the only value written back.
                val toward = StreakEngine.recountTowardNextSaver(
                    statuses, saversLeft, 7
                )
                // The != guard makes this a no-op when the stored value already equals the result,
                // so updatedAt only moves when daysTowardNextSaver really changes. For example, if
                // 3 is stored and 3 is computed, no row is touched.
                db.execSQL(
                    "UPDATE daily_streak SET daysTowardNextSaver = ?, updatedAt = ? " +
                            "WHERE id = 0 AND daysTowardNextSaver != ?",
                    arrayOf(toward, System.currentTimeMillis(), toward)
                )
            }
        }

        /**
         * Rewrites the saver counters of the streak row with id 0 through
         * StreakEngine.toFiveDayRefill and, when that raises the saver count, marks a saver-earned
         * notice for the last evaluated day.
         */
        val MIGRATION_30_31 = object : Migration(30, 31) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The query reads saversLeft, daysTowardNextSaver and lastEvaluatedDay.
                // lastEvaluatedDay is nullable, so isNull is checked before getLong, and NULL maps
                // to Kotlin null.
                val row = db.query(
                    "SELECT saversLeft, daysTowardNextSaver, lastEvaluatedDay FROM daily_streak WHERE id = 0"
                ).use {
                    // As in the previous migration, this return leaves migrate when no streak row
                    // with id 0 exists.
                    if (!it.moveToFirst()) return
                    Triple(
                        it.getInt(0),
                        it.getInt(1),
                        if (it.isNull(2)) null else it.getLong(2)
                    )
                }
                val (savers, toward, judged) = row
                val after = StreakEngine.toFiveDayRefill(savers, toward)
                // If both counters come back unchanged, the method returns before any write, so
                // updatedAt and the notice fields keep their values.
                if (after.saversLeft == savers && after.daysTowardNextSaver == toward) return
                db.execSQL(
                    "UPDATE daily_streak SET saversLeft = ?, daysTowardNextSaver = ?, " +
                        "updatedAt = ? WHERE id = 0",
                    arrayOf(after.saversLeft, after.daysTowardNextSaver, System.currentTimeMillis())
                )
                // The notice is only raised when the refill added savers and a judged day exists.
                // For example, savers 1 becoming 2 with judged 42 stores lastSaverEarnedDay 42 and
                // sets saverEarnedNoticeSeen to 0. Savers that stay the same or go down leave the
                // notice untouched.
                if (after.saversLeft > savers && judged != null) {
                    db.execSQL(
                        "UPDATE daily_streak SET lastSaverEarnedDay = ?, saverEarnedNoticeSeen = 0 WHERE id = 0",
                        arrayOf(judged)
                    )
                }
            }
        }

        val MIGRATION_31_32 = object : Migration(31, 32) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // friend_results holds one row per periodId, and bannerSeen starts at 0 for new
                // rows.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `friend_results` (" +
                        "`periodId` TEXT NOT NULL, `kind` TEXT NOT NULL, " +
                        "`winnerUids` TEXT NOT NULL, `winnerNames` TEXT NOT NULL, " +
                        "`winnerSteps` INTEGER NOT NULL, `myRank` INTEGER, " +
                        "`participants` INTEGER NOT NULL, `iWon` INTEGER NOT NULL, " +
                        "`createdAt` INTEGER NOT NULL, " +
                        "`bannerSeen` INTEGER NOT NULL DEFAULT 0, " +
                        "PRIMARY KEY(`periodId`))"
                )
            }
        }

        val MIGRATION_32_33 = object : Migration(32, 33) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The four ach columns are added with defaults 0, except achRank, which is
                // nullable and reads NULL on existing rows.
                db.execSQL("ALTER TABLE `friend_results` ADD COLUMN `achParticipants` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `friend_results` ADD COLUMN `achRank` INTEGER")
                db.execSQL("ALTER TABLE `friend_results` ADD COLUMN `achWon` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `friend_results` ADD COLUMN `achLast` INTEGER NOT NULL DEFAULT 0")
            }
        }

        val MIGRATION_33_34 = object : Migration(33, 34) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // custom_exercises uses a text id as its primary key, unlike the integer ids of
                // the older tables.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `custom_exercises` (" +
                        "`id` TEXT NOT NULL, `name` TEXT NOT NULL, `muscle` TEXT NOT NULL, " +
                        "`equipment` TEXT NOT NULL, `tracking` TEXT NOT NULL, " +
                        "`archived` INTEGER NOT NULL DEFAULT 0, " +
                        "`createdAt` INTEGER NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL DEFAULT 0, " +
                        "PRIMARY KEY(`id`))"
                )
                // The sets table is rebuilt with the new nullable exerciseId
                // and durationSec columns; existing sets leave them NULL.
                db.execSQL(
                    "CREATE TABLE `exercise_sets_new` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`sessionId` INTEGER NOT NULL, " +
                        "`exerciseName` TEXT NOT NULL, " +
                        "`weight` REAL, `reps` INTEGER NOT NULL, " +
                        "`setNumber` INTEGER NOT NULL, " +
                        "`exerciseId` TEXT, " +
                        "`durationSec` INTEGER, " +
                        "FOREIGN KEY(`sessionId`) REFERENCES `workout_sessions`(`id`) " +
                        "ON UPDATE NO ACTION ON DELETE CASCADE )"
                )
                // The insert lists its columns explicitly and copies id, so every set keeps its
                // row id. exerciseId and durationSec are left out and become NULL.
                db.execSQL(
                    "INSERT INTO `exercise_sets_new` " +
                        "(`id`, `sessionId`, `exerciseName`, `weight`, `reps`, `setNumber`) " +
                        "SELECT `id`, `sessionId`, `exerciseName`, `weight`, `reps`, `setNumber` " +
                        "FROM `exercise_sets`"
                )
                // Dropping the old table also drops its indexes. That is why both indexes are
                // created again after the rename.
                db.execSQL("DROP TABLE `exercise_sets`")
                db.execSQL("ALTER TABLE `exercise_sets_new` RENAME TO `exercise_sets`")
                // Re-creates the sessionId index under Room's expected name, and adds a new index
                // on exerciseId.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_exercise_sets_sessionId` ON `exercise_sets` (`sessionId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_exercise_sets_exerciseId` ON `exercise_sets` (`exerciseId`)")
            }
        }

        val ALL_MIGRATIONS = arrayOf(
            MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
            MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16,
            MIGRATION_16_17, MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20,
            MIGRATION_20_21, MIGRATION_21_22, MIGRATION_22_23, MIGRATION_23_24,
            MIGRATION_24_25, MIGRATION_25_26, MIGRATION_26_27, MIGRATION_27_28,
            MIGRATION_28_29, MIGRATION_29_30, MIGRATION_30_31, MIGRATION_31_32,
            MIGRATION_32_33, MIGRATION_33_34,
        )

        /**
         * The callback is attached to every instance built by forUser. Its onOpen runs after any
         * create or migration step for that open.
         */
        val SYNC_CALLBACK = object : RoomDatabase.Callback() {
            // Installs the sync triggers on every open.
            override fun onOpen(db: SupportSQLiteDatabase) {
                SyncTriggers.install(db)
            }
        }

        /**
         * The map is keyed by the raw uid, not the file name, and is only read or changed inside
         * synchronized(this).
         */
        private val instances = mutableMapOf<String, AppDatabase>()

        /**
         * The database file name for [uid]; characters outside
         * `[A-Za-z0-9_-]` are replaced by underscores.
         */
        fun fileNameFor(uid: String): String =
            "fitnessapp_${uid.replace(Regex("[^A-Za-z0-9_-]"), "_")}.db"

        /**
         * Opens (building on first use) the database for [uid]. Instances are
         * cached per account.
         */
        fun forUser(context: Context, uid: String): AppDatabase = synchronized(this) {
            // getOrPut runs the block only when uid has no entry yet. Under the lock, concurrent
            // first calls for the same uid build one instance.
            instances.getOrPut(uid) {
                val appContext = context.applicationContext
                val fileName = fileNameFor(uid)
                // Adoption runs before Room opens the file. Whichever account first opens while
                // the legacy file exists and its own file does not takes over the legacy data, and
                // Room then upgrades it from its stored version.
                adoptLegacyDatabase(appContext, LEGACY_NAME, fileName)
                Room.databaseBuilder(appContext, AppDatabase::class.java, fileName)
                    .addMigrations(*ALL_MIGRATIONS)
                    .addCallback(SYNC_CALLBACK)
                    .build()
            }
        }

        /**
         * Destroys [uid]'s data: the cached instance is closed first, then
         * the file is deleted. Returns whether Android removed the file.
         */
        fun deleteForUser(context: Context, uid: String): Boolean = synchronized(this) {
            // Closing before deleting means no cached connection still holds the file. A later
            // forUser for this uid builds a fresh instance, and may adopt the legacy file again if
            // one exists.
            instances.remove(uid)?.close()
            // Context.deleteDatabase also removes the database's journal and WAL sidecar files
            // along with the main file.
            context.applicationContext.deleteDatabase(fileNameFor(uid))
        }

        /**
         * Renames the pre-account database [legacyName] to [targetName] when
         * the legacy file exists and the target does not. The WAL is
         * checkpointed into the main file first and the sidecars discarded,
         * so a plain file rename carries the complete database. Returns
         * whether a legacy file was adopted.
         */
        fun adoptLegacyDatabase(context: Context, legacyName: String, targetName: String): Boolean {
            // Both paths are resolved under the app's database directory.
            val legacy = context.getDatabasePath(legacyName)
            val target = context.getDatabasePath(targetName)
            // Returns false before touching any file if there is nothing to adopt or if the target
            // already exists, so an existing account file is never overwritten.
            if (!legacy.exists() || target.exists()) return false

            // use closes the legacy connection before the rename, so no open handle points at the
            // moved file.
            SQLiteDatabase.openDatabase(
                legacy.path, null, SQLiteDatabase.OPEN_READWRITE
            ).use { legacyDb ->
                // TRUNCATE drains the -wal into the main file. `rawQuery` is
                // used because the PRAGMA returns a row; moveToFirst runs it.
                val cursor = legacyDb.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null)
                try {
                    cursor.moveToFirst()
                } finally {
                    cursor.close()
                }
            }
            // java.io.File.renameTo reports failure by returning false rather than throwing.
            if (!legacy.renameTo(target)) {
                // Nothing stranded: the data still sits in the legacy file.
                Log.e(TAG, "Could not rename $legacyName to $targetName")
                return false
            }
            // Remove leftover sidecar files of the legacy database.
            listOf("-wal", "-shm", "-journal").forEach { File(legacy.path + it).delete() }
            // At this point the target file holds the whole legacy database, and the legacy path
            // is gone.
            return true
        }

        /**
         * Log tag used for the rename failure above.
         */
        private const val TAG = "AppDatabase"

        /**
         * Name of the pre-account database file that forUser passes to adoptLegacyDatabase.
         */
        const val LEGACY_NAME = "fitnessapp.db"
    }
}
