/*
 * Runs SyncEngine against a real per-user Room database and the Firestore instance from
 * CloudStore, doing its background work in an IO scope. Each test sets up local rows and remote
 * documents, runs sync, startListening or deleteCloud, and reads both sides back. It checks pushed
 * documents, pending changes, pulled rows, the merged per-day document and the wipe callback.
 * Remote writes go straight to users/{uid}/{collection} with a server timestamp, as another
 * phone's would.
 */
package com.obdero.fitnessapp.sync

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FieldValue
import com.obdero.fitnessapp.cloud.CloudModel
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.cloud.DeviceId
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.DailyGoal
import com.obdero.fitnessapp.data.DailyGoalCompletion
import com.obdero.fitnessapp.data.DailyStepsEntity
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.WaterIntake
import com.obdero.fitnessapp.data.WorkoutSession
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** SyncEngine on a real per-account database against the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the engine alone, without the app's start
class SyncEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * All engines run their background work here, on the IO dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    @After fun tearDown() {
        // Deletes every per-user database the tests open, the second phone's included, so no rows
        // carry into later runs.
        listOf("trip", "day", "listen", "wipe", "wipe-phone-b").forEach { AppDatabase.deleteForUser(context, it) }
    }

    /**
     * By default the engine opens the uid's own database and does nothing on apply or wipe. Tests
     * override only what they check.
     */
    private fun engine(uid: String, db: AppDatabase = AppDatabase.forUser(context, uid), onApplied: suspend () -> Unit = {}, onWipe: suspend () -> Unit = {}) =
        SyncEngine(context, uid, db, SettingsRepository(context), scope, onApplied, onRemoteWipe = onWipe)

    /**
     * The path is users/{uid}/{collection}.
     */
    private fun cloud(uid: String, collection: String) = CloudStore.firestore.collection("users").document(uid).collection(collection)

    /** Writes [water] as another phone would. */
    private suspend fun writeRemote(uid: String, water: WaterIntake) {
        cloud(uid, "waterEntries").document(water.syncId)
            .set(CloudModel.waterToCloud(water) + ("serverUpdatedAt" to FieldValue.serverTimestamp())).await()
    }

    @Test fun localChangeIsPushedAndRemoteDocumentIsApplied() = runBlocking {
        val db = AppDatabase.forUser(context, "trip")
        val workout = WorkoutSession(date = 1_000L, notes = "legs")
        // The insert returns the new row id, which the set points at.
        val id = db.workoutDao().insertSession(workout)
        db.workoutDao().insertSets(listOf(ExerciseSet(sessionId = id, exerciseName = "Squat", weight = 80.0, reps = 5, setNumber = 1)))
        val water = WaterIntake(date = 2_000L, amountMl = 250, loggedAt = 2_000L)
        writeRemote("trip", water)
        var applied = 0

        // One sync both pushes the local workout and pulls the remote water entry.
        engine("trip", db, onApplied = { applied++ }).sync(forceSteps = false)

        val pushed = cloud("trip", "workouts").document(workout.syncId).get().await()
        assertEquals("legs", pushed.getString("notes"))
        // Sets travel inside the workout document as a list of maps.
        assertEquals("Squat", (pushed.get("sets") as List<*>).map { (it as Map<*, *>)["exerciseName"] }.single())
        // Once the push succeeds, nothing is left pending.
        assertTrue(db.syncDao().pendingChanges().isEmpty())
        assertEquals(250, db.syncDao().water(water.syncId)!!.amountMl)
        // onApplied ran exactly once for this sync.
        assertEquals(1, applied)
    }

    @Test fun dayDocGetsThisPhonesStepsAndKeepsAnUnpushedTick() = runBlocking {
        val db = AppDatabase.forUser(context, "day")
        val day = LocalDate.of(2026, 3, 2)
        // Completions are keyed by the day's local midnight in milliseconds.
        val dayStart = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        db.dailyStepsDao().upsert(DailyStepsEntity(day, steps = 4200, baseline = 0, lastRaw = 0, carriedSteps = 0, lastReadingAt = 0))
        val goal = DailyGoal(title = "Stretch", description = "", type = "CUSTOM", targetValue = 1.0, isCustom = true, createdByUser = true)
        val goalId = db.dailyGoalDao().insertGoal(goal)
        // This completion exists only on this phone: a tick not yet pushed.
        db.dailyGoalDao().insertCompletion(DailyGoalCompletion(goalId = goalId, date = dayStart, completedAt = dayStart + 1))
        // Another phone's copy of the day, without the tick.
        cloud("day", "days").document(day.toString())
            .set(mapOf("stepsByDevice" to mapOf("other" to 100L), "serverUpdatedAt" to FieldValue.serverTimestamp())).await()

        engine("day", db).sync(forceSteps = true)

        val doc = cloud("day", "days").document(day.toString()).get().await()
        // The merge keeps the other phone's 100 steps and adds this phone's 4,200 under its
        // DeviceId.
        assertEquals(mapOf("other" to 100L, DeviceId.get(context) to 4200L), doc.get("stepsByDevice"))
        // The local tick survives the merge with a remote day that lacked it. It is keyed by the
        // goal's syncId and holds its completion time.
        assertEquals(mapOf(goal.syncId to dayStart + 1), doc.get("completedGoals"))
        // The pull doesn't remove the local completion.
        assertEquals(1, db.syncDao().completionsOn(dayStart).size)
    }

    @Test fun listenerAppliesRemoteChangesWhileListening() = runBlocking {
        val db = AppDatabase.forUser(context, "listen")
        val sync = engine("listen", db)
        // Once listening, remote writes are applied without any call to sync.
        sync.startListening()
        val water = WaterIntake(date = 3_000L, amountMl = 400, loggedAt = 3_000L)
        writeRemote("listen", water)
        // Polls every 20 ms for up to five seconds until the listener has inserted the row.
        withTimeout(5_000) { while (db.syncDao().water(water.syncId) == null) delay(20) }
        sync.stopListening()
        // Applying a remote row queues nothing to push back.
        assertTrue(db.syncDao().pendingChanges().isEmpty())
    }

    @Test fun deletingTheCloudCopyWipesTheOtherPhone() = runBlocking {
        var wipes = 0
        val phoneA = engine("wipe")
        // Same uid with another database stands for two phones on one account. Only phone B counts
        // wipes.
        val phoneB = engine("wipe", AppDatabase.forUser(context, "wipe-phone-b"), onWipe = { wipes++ })
        writeRemote("wipe", WaterIntake(date = 4_000L, amountMl = 300, loggedAt = 4_000L))
        // Phone B first pulls the water entry, so it holds data to lose.
        phoneB.sync(forceSteps = false)

        // Phone A deletes the account's cloud data.
        phoneA.deleteCloud()
        assertTrue(cloud("wipe", "waterEntries").get().await().isEmpty)
        phoneB.sync(forceSteps = false)
        // Two syncs after the delete still give one wipe, so the wipe isn't repeated.
        phoneB.sync(forceSteps = false)
        assertEquals(1, wipes)
    }
}
