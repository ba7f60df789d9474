/*
 * Each test writes rows through one DAO or repository of a per-user Room database and reads them
 * back, checking both the stored values and derived queries such as sums, maxima, latest rows and
 * the sync queue. JUnit makes a new instance for every test, so each test opens the database named
 * "trips" when its instance is built, and tearDown deletes that database afterwards. Every test
 * therefore starts empty, which is why single() reads and exact totals hold. Suspend calls run
 * inside runBlocking so they finish in order, and Flow queries are read once with first().
 */
package com.obdero.fitnessapp.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.goal.GoalDefinitions
import com.obdero.fitnessapp.goal.GoalIds
import com.obdero.fitnessapp.stats.ActivityTotals
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.Tracking
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Save-and-read round trips through the DAOs and repositories the jobs store their data with. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the database alone, without the app's start
class RoundTripTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The name passed here must match the one deleteForUser gets in tearDown, or rows would carry
     * over into the next test.
     */
    private val db = AppDatabase.forUser(context, "trips")

    @After fun tearDown() {
        AppDatabase.deleteForUser(context, "trips")
    }

    @Test fun workoutWithSets() = runBlocking {
        val dao = db.workoutDao()
        // insertSession returns the new row id, which becomes the sessionId foreign key of the
        // sets below.
        val id = dao.insertSession(WorkoutSession(date = 1_000L, notes = "push"))
        dao.insertSets(listOf(1, 2).map { ExerciseSet(sessionId = id, exerciseName = "Bench", weight = 60.0, reps = 8, setNumber = it) })
        val saved = dao.observeSessionsWithSets().first().single()
        assertEquals("push", saved.session.notes)
        // The assertion expects the two sets back in setNumber order 1, 2.
        assertEquals(listOf(1, 2), saved.sets.map { it.setNumber })
        // The session to exclude is id + 1, which has no sets yet, so both 60.0 Bench sets of
        // session id still count and the maximum is 60.0.
        assertEquals(60.0, dao.getMaxWeightExcludingSession(null, "Bench", id + 1)!!, 0.0)

        // Editing the older workout gives its sets new ids; the latest set still comes from the newer one.
        val newer = dao.insertSession(WorkoutSession(date = 2_000L))
        dao.insertSets(listOf(ExerciseSet(sessionId = newer, exerciseName = "Bench", weight = 70.0, reps = 5, setNumber = 1, exerciseId = "bench")))
        // Afterwards the older session, dated 1000, holds a 50.0 set and the newer one, dated
        // 2000, holds 70.0. The expected 70.0 means "latest" follows the workout date, not the
        // order the sets were written.
        dao.replaceWorkout(saved.session, listOf(ExerciseSet(sessionId = id, exerciseName = "Bench", weight = 50.0, reps = 5, setNumber = 1, exerciseId = "bench")))
        assertEquals(70.0, dao.latestSetFor("bench")!!.weight!!, 0.0)
    }

    @Test fun cardioSessionWithRoutePoints() = runBlocking {
        val dao = db.cardioDao()
        val session = CardioSession(date = 5_000L, type = "outdoor", durationSec = 600, distanceMeters = 1500.0, steps = 2000, avgPace = 0.4)
        val id = dao.insertCardioSession(session)
        // Only the first point sets steps; the second leaves it out and is expected to read back
        // as null.
        dao.insertRoutePoints(listOf(RoutePoint(cardioSessionId = id, lat = 1.0, lng = 2.0, timestamp = 5_000L, steps = 10),
            RoutePoint(cardioSessionId = id, lat = 1.1, lng = 2.1, timestamp = 6_000L)))
        // The stored updatedAt is overwritten with the original's before comparing, so only the
        // remaining fields must round-trip exactly.
        assertEquals(session.copy(id = id), dao.getCardioSession(id)!!.copy(updatedAt = session.updatedAt))
        assertEquals(listOf(10, null), dao.getRoutePointsForSession(id).map { it.steps })
        // The only outdoor session is this one, so the total is its 1500.0.
        assertEquals(1500.0, dao.getTotalOutdoorDistance()!!, 0.0)
        dao.deleteCardioSession(dao.getCardioSession(id)!!)
        // Deleting the session is expected to take its route points with it.
        assertTrue(dao.getRoutePointsForSession(id).isEmpty())
    }

    @Test fun waterIntakeTotals() = runBlocking {
        val dao = db.waterIntakeDao()
        // One day in milliseconds; water entries are keyed by the millis at which their day
        // starts.
        val day = 86_400_000L
        dao.insert(WaterIntake(date = day, amountMl = 250, loggedAt = day + 10))
        dao.insert(WaterIntake(date = day, amountMl = 300, loggedAt = day + 20))
        dao.insert(WaterIntake(date = 2 * day, amountMl = 100, loggedAt = 2 * day))
        // 250 + 300 = 550 for day one; the 100 ml logged on day two is not counted.
        assertEquals(550, dao.sumForDate(day))
        // The range from day to 3 * day covers both days: 550 + 100 = 650.
        assertEquals(650, dao.observeSumBetween(day, 3 * day).first())
        dao.deleteLatestForDate(day)
        // The entry with the latest loggedAt (day + 20, 300 ml) is the one removed, leaving 250.
        assertEquals(250, dao.observeSumForDate(day).first())
    }

    @Test fun goalCompletionIsStoredOncePerDay() = runBlocking {
        val dao = db.dailyGoalDao()
        // Completions refer to goal definitions, so the fixed goals are seeded first.
        dao.insertAll(GoalDefinitions.fixedGoals)
        val day = 86_400_000L
        assertTrue(dao.insertCompletion(DailyGoalCompletion(goalId = GoalIds.WORKOUT, date = day, completedAt = day + 5)) > 0)
        // A second completion for the same goal and day returns -1, Room's result for an ignored
        // insert, and the stored completedAt stays day + 5.
        assertEquals(-1L, dao.insertCompletion(DailyGoalCompletion(goalId = GoalIds.WORKOUT, date = day, completedAt = day + 9)))
        assertEquals(listOf(day + 5), dao.observeCompletionsForDate(day).first().map { it.completedAt })
        assertEquals(listOf("workout"), dao.getFixedCompletedTypesForDate(day))
        // Every fixed goal definition is expected to be present, five in all.
        assertEquals(5, dao.observeAllGoals().first().size)
    }

    /** T1: steps, distance and calories per day, with other phones' days counted by their largest total. */
    @Test fun activityTotalsFoldStepsAndSessions() = runBlocking {
        val today = LocalDate.now()
        db.dailyStepsDao().upsert(DailyStepsEntity(today, steps = 4000, baseline = 0, lastRaw = 4000, carriedSteps = 0, lastReadingAt = 0))
        // Both reports come from the same device. The merge keeps the larger total, 6000, and is
        // not replaced by the later 5000.
        db.syncDao().mergeRemoteSteps(today, "watch", 6000)
        db.syncDao().mergeRemoteSteps(today, "watch", 5000)
        // Noon in the system zone puts the session on today whatever that zone is.
        val noon = today.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        db.cardioDao().insertCardioSession(CardioSession(date = noon, type = "indoor", durationSec = 900, distanceMeters = 0.0, steps = 0, avgPace = 0.0))
        val totals = ActivityTotalsRepository(db.cardioDao(), db.workoutDao(), db.dailyStepsDao(), db.userProfileDao(), db.stepBucketDao()).current()
        // The day counts as 6000, the larger of the local 4000 and the device's 6000, not their
        // sum.
        assertEquals(6000, totals.stepsOn(today))
        // Active time is the session's 900 seconds plus the walking time derived from those 6000
        // steps.
        assertEquals(900 + ActivityTotals.walkingSeconds(6000), totals.activeSecondsOn(today))
    }

    /** The custom-exercise store behind "My exercises": an exercise in a workout is archived, not deleted. */
    @Test fun customExerciseIsArchivedWhileUsed() = runBlocking {
        val repo = ExerciseRepository(db.customExerciseDao())
        val used = repo.create("Sled push", Muscle.QUADS, Equipment.OTHER, Tracking.TIME)!!
        val spare = repo.create("Band pull", Muscle.BACK, Equipment.BAND, Tracking.REPS)!!
        val session = db.workoutDao().insertSession(WorkoutSession(date = 1L))
        // This set refers to used.id, so that exercise is now in use by a workout.
        db.workoutDao().insertSet(ExerciseSet(sessionId = session, exerciseName = used.name, weight = null, reps = 0, setNumber = 1, exerciseId = used.id))
        // Archived carries 1 here, the one set logged against the exercise.
        assertEquals(ExerciseRemoval.Archived(1), repo.remove(used.id))
        assertEquals(ExerciseRemoval.Deleted, repo.remove(spare.id))
        // Only the archived exercise remains among the custom ones, flagged archived; the deleted
        // one is gone.
        assertEquals(listOf(used.id to true), repo.catalog().all.filter { it.isCustom }.map { it.id to it.archived })
    }

    /** The one-off backfill gives every logged set an exercise id, once. */
    @Test fun exerciseBackfillGivesEverySetAnId() = runBlocking {
        val session = db.workoutDao().insertSession(WorkoutSession(date = 1L))
        // The sets are written without an exerciseId, which is what the backfill fills in.
        db.workoutDao().insertSets(listOf("Barbell bench press", "Sled push").map {
            ExerciseSet(sessionId = session, exerciseName = it, weight = null, reps = 5, setNumber = 1)
        })
        ExerciseBackfill.run(db)
        val ids = db.workoutDao().getSetsForSessionSync(session).map { it.exerciseId!! }
        // The built-in exercise name resolves to its catalog id.
        assertEquals("barbell_bench_press", ids[0])
        // The name the catalog does not know becomes a new custom exercise whose id is the one
        // given to the set.
        assertEquals(listOf(ids[1]), db.customExerciseDao().all().map { it.id })
        // The backfill records a done marker with value 1 in the sync state, and its "once"
        // behaviour rests on that marker.
        assertEquals(1L, db.syncDao().state(ExerciseBackfill.DONE_KEY))
    }

    /** The sync triggers queue each change; SyncDao reads and clears the queue. */
    @Test fun changesAreQueuedForSync() = runBlocking {
        val sync = db.syncDao()
        val water = WaterIntake(date = 1L, amountMl = 200, loggedAt = 1L)
        db.waterIntakeDao().insert(water)
        // One insert queues exactly one pending change.
        val change = sync.pendingChanges().single()
        // The change names the "waterEntries" collection and uses the entry's syncId as the
        // document id.
        assertEquals("waterEntries" to water.syncId, change.collection to change.docId)
        assertEquals(water.amountMl, sync.water(water.syncId)!!.amountMl)
        sync.clearPending(change.collection, change.docId, change.seq)
        // Clearing the only change leaves the pending count at zero.
        assertEquals(0, sync.observePendingCount().first())
    }

    /** Settings: a synced setting is stored, read back and announced; the next account starts from defaults. */
    @Test fun settingsRoundTrip() = runBlocking {
        val repo = SettingsRepository(context)
        var synced = 0
        // The callback is attached before any setting changes, so every synced change is counted.
        repo.onSyncedSettingChanged = { synced++ }
        repo.setThemeMode(ThemeMode.DARK)
        repo.setGlassSize(330)
        assertEquals(ThemeMode.DARK to 330, repo.settings.first().let { it.themeMode to it.glassSizeMl })
        // Theme mode and glass size each count as a synced setting, giving two callbacks.
        assertEquals(2, synced)
        repo.resetForNextAccount()
        // After the reset, theme mode is back to SYSTEM.
        assertEquals(ThemeMode.SYSTEM, repo.settings.first().themeMode)
    }
}
