/*
 * Opens per-account Room databases in the sandbox and looks inside them with raw SQLite queries. A
 * new database gets its tables and sync triggers, sits under its account's file name, and can be
 * deleted by account. A version-8 file left under the old single-user name is taken over by the
 * first account that opens, migrated step by step, and keeps its rows. Each test uses its own
 * account id, and both files are deleted after every test, so runs never share data.
 */
package com.obdero.fitnessapp.data

import android.app.Application
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The per-account database opens through AppDatabase's own opener and Room validates it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the database alone, without the app's start
class AppDatabaseTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After fun tearDown() {
        // Removes both accounts' files. The legacy test relies on no "old" database existing yet,
        // so an earlier run's file must not linger.
        AppDatabase.deleteForUser(context, "fresh")
        AppDatabase.deleteForUser(context, "old")
    }

    /**
     * Lists trigger names straight from sqlite_master, the only way to see which sync triggers the
     * open step installed; the cursor is closed by use.
     */
    private fun AppDatabase.triggers(): List<String> =
        openHelper.readableDatabase.query("SELECT name FROM sqlite_master WHERE type = 'trigger'")
            .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    @Test fun freshDatabaseIsCreatedValidatedAndDeleted() {
        val db = AppDatabase.forUser(context, "fresh")
        // Opening runs createAllTables, Room's schema validation and the sync callback.
        assertTrue("sync_water_intake_insert" in db.triggers())
        // The file sits in the app's databases folder under the name fileNameFor gives the
        // account.
        assertTrue(context.getDatabasePath(AppDatabase.fileNameFor("fresh")).exists())
        // deleteForUser returns true here, and the next line confirms that the file is gone.
        assertTrue(AppDatabase.deleteForUser(context, "fresh"))
        assertFalse(context.getDatabasePath(AppDatabase.fileNameFor("fresh")).exists())
    }

    /** A version-8 file under the pre-account name is adopted, migrated to 34 and validated. */
    @Test fun legacyVersion8DatabaseIsAdoptedAndMigrated() = runBlocking {
        // Builds the old file directly with SQLite under LEGACY_NAME, outside Room, as an older
        // install would have left it.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(AppDatabase.LEGACY_NAME), null).use { v8 ->
            V8_SCHEMA.forEach(v8::execSQL)
            // Inserts one workout and one squat set linked by sessionId 1, to show that rows
            // survive every migration.
            v8.execSQL("INSERT INTO workout_sessions (id, date, notes) VALUES (1, 1000, 'legs')")
            v8.execSQL("INSERT INTO exercise_sets (sessionId, exerciseName, weight, reps, setNumber) VALUES (1, 'Squat', 60.0, 5, 1)")
            // Sets user_version to 8, which is the version Room reads to choose which migrations
            // to run.
            v8.version = 8
        }
        // Opening account "old" finds no file of its own and takes over the legacy one.
        val db = AppDatabase.forUser(context, "old")
        val kept = db.workoutDao().getSetsForSessionSync(1)
        // The squat set is still there after all the migrations.
        assertEquals(listOf("Squat"), kept.map { it.exerciseName })
        // The legacy file is gone after the takeover, so it cannot be taken over a second time.
        assertFalse(context.getDatabasePath(AppDatabase.LEGACY_NAME).exists())
        // A cardio trigger that version 8 never had now exists.
        assertTrue("sync_cardio_sessions_update" in db.triggers())
        // MIGRATION_12_13 queued the existing workout for upload.
        assertEquals(listOf("workouts"), db.syncDao().pendingChanges().map { it.collection })
    }

    /**
     * Holds the version-8 schema written out by hand: ten tables and three indexes, with the
     * column types, nullability and foreign keys that the migrations start from.
     */
    private companion object {
        /**
         * Sets, route points and completions declare ON DELETE CASCADE to their parent rows. The
         * unique index on (goalId, date) allows at most one completion per goal per day.
         */
        val V8_SCHEMA = listOf(
            "CREATE TABLE workout_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, date INTEGER NOT NULL, notes TEXT NOT NULL)",
            "CREATE TABLE exercise_sets (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sessionId INTEGER NOT NULL, " +
                "exerciseName TEXT NOT NULL, weight REAL, reps INTEGER NOT NULL, setNumber INTEGER NOT NULL, " +
                "FOREIGN KEY(sessionId) REFERENCES workout_sessions(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE TABLE cardio_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, date INTEGER NOT NULL, " +
                "type TEXT NOT NULL, durationSec INTEGER NOT NULL, distanceMeters REAL NOT NULL, steps INTEGER NOT NULL, " +
                "avgPace REAL NOT NULL, caloriesBurned REAL NOT NULL)",
            "CREATE TABLE route_points (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, cardioSessionId INTEGER NOT NULL, " +
                "lat REAL NOT NULL, lng REAL NOT NULL, timestamp INTEGER NOT NULL, " +
                "FOREIGN KEY(cardioSessionId) REFERENCES cardio_sessions(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX index_route_points_cardioSessionId ON route_points (cardioSessionId)",
            "CREATE TABLE achievements (id INTEGER NOT NULL, title TEXT NOT NULL, description TEXT NOT NULL, " +
                "category TEXT NOT NULL, dateUnlocked INTEGER, PRIMARY KEY(id))",
            "CREATE TABLE daily_goals (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, " +
                "description TEXT NOT NULL, type TEXT NOT NULL, targetValue REAL NOT NULL, isCustom INTEGER NOT NULL, " +
                "createdByUser INTEGER NOT NULL)",
            "CREATE TABLE daily_goal_completions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, goalId INTEGER NOT NULL, " +
                "date INTEGER NOT NULL, completedAt INTEGER NOT NULL, " +
                "FOREIGN KEY(goalId) REFERENCES daily_goals(id) ON UPDATE NO ACTION ON DELETE CASCADE)",
            "CREATE INDEX index_daily_goal_completions_goalId ON daily_goal_completions (goalId)",
            "CREATE UNIQUE INDEX index_daily_goal_completions_goalId_date ON daily_goal_completions (goalId, date)",
            "CREATE TABLE daily_streak (id INTEGER NOT NULL, currentStreak INTEGER NOT NULL, " +
                "longestStreak INTEGER NOT NULL, lastQualifyingDate INTEGER, PRIMARY KEY(id))",
            "CREATE TABLE user_profile (id INTEGER NOT NULL, fullName TEXT NOT NULL, username TEXT NOT NULL, " +
                "heightCm REAL NOT NULL, weightKg REAL NOT NULL, strideLengthM REAL, dailyWaterGoalMl INTEGER NOT NULL, " +
                "PRIMARY KEY(id))",
            "CREATE TABLE water_intake (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, date INTEGER NOT NULL, " +
                "amountMl INTEGER NOT NULL, loggedAt INTEGER NOT NULL)",
        )
    }
}
