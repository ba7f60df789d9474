package com.obdero.fitnessapp.ui.cardio

import android.Manifest
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.ActiveOutdoorSession
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.screenshot
import com.obdero.fitnessapp.service.CardioTrackingService
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystem

@RunWith(AppRunner::class)
// The tracking service's and the recorder's clock follow Robolectric's, as the fixes do.
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = ["com.obdero.fitnessapp.service", "com.obdero.fitnessapp.track"])
class CardioAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val main get() = shadowOf(Looper.getMainLooper())

    private fun openLog() = launch().also {
        compose.waitForText("Home")
        compose.onNodeWithText("Log").performClick()
        compose.waitForText("Log a session")
    }

    /** A failed wait leaves a screenshot of the screen in target/. */
    private fun shot(activity: MainActivity, name: String, wait: () -> Unit) =
        try { wait() } catch (e: Throwable) { screenshot(activity, java.io.File("target/cardio-$name.png")); throw e }

    private fun summaryShown() =
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Share session").fetchSemanticsNodes().isNotEmpty() }

    private fun until(check: () -> Boolean) {
        repeat(200) { if (!check()) { Thread.sleep(50); main.idle() } }
        assertTrue(check())
    }

    @Test fun anIndoorSessionCountsTheStepCounterPausesAndIsSaved() {
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        val session = signedInWithProfile("Ada Lovelace <ada.indoor@example.com>")
        openLog()
        compose.onNodeWithText("Indoor").performClick()
        compose.onNodeWithText("Start indoor session").performClick()
        compose.waitForText("Start Session")
        compose.onNodeWithText("Start Session").performClick()
        compose.waitForText("Tracking")

        val counter = app.getSystemService(SensorManager::class.java)!!.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        fun walk(total: Float, atSec: Long) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(counter, floatArrayOf(total)).setTimestamp(atSec * 1_000_000_000L).build(),
        )
        walk(1000f, 0)
        walk(1030f, 20)
        main.idleFor(Duration.ofSeconds(40))
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.waitForText("Paused")
        walk(1100f, 60)
        compose.onNodeWithText("End Session").performClick()
        compose.waitForText("Save session")
        compose.onNodeWithText("Save session").performScrollTo().performClick()

        var saved = runBlocking { session.db.cardioDao().getAllCardioSessions() }
        until { saved = runBlocking { session.db.cardioDao().getAllCardioSessions() }; saved.isNotEmpty() }
        assertEquals(30, saved.single().steps)
        assertEquals("indoor", saved.single().type)
    }

    /** The intent the screen last sent to the tracking service. */
    private fun sent(): Intent = generateSequence { shadowOf(app).nextStartedService }
        .first { it.component?.className == CardioTrackingService::class.java.name }

    @Test fun anOutdoorSessionIsSavedWithItsRouteAndADiscardedOneSavesNothing() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS,
        )
        val session = signedInWithProfile("Ada Lovelace <ada.outdoor@example.com>")
        val activity = openLog()
        compose.onNodeWithText("Start outdoor session").performClick()
        compose.waitForText("Avg pace")
        compose.onNodeWithText("Start").performClick()
        val service: ServiceController<CardioTrackingService> =
            Robolectric.buildService(CardioTrackingService::class.java, sent()).create().startCommand(0, 1)
        until { CardioTrackingService.isTracking }

        // A minute north at 3 m/s, one fix a second.
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        repeat(60) { second ->
            main.idleFor(Duration.ofSeconds(1))
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 52.0 + second * 3 / 111_195.0
                longitude = 4.0
                accuracy = 5f
                time = ShadowSystem.currentTimeMillis()
                elapsedRealtimeNanos = ShadowSystem.nanoTime()
            })
        }
        // Ended from the ongoing notification's End action.
        activity.newIntent(
            Intent(app, MainActivity::class.java).putExtra("navigate_to_outdoor_cardio", true)
                .putExtra(MainActivity.EXTRA_END_SESSION, true),
        )
        shot(activity.get(), "ended") { compose.waitForText("Save session") }
        compose.onNodeWithText("Save session").performScrollTo().performClick()
        service.get().onStartCommand(sent(), 0, 2)
        val dao = session.db.cardioDao()
        until { runBlocking { dao.getAllCardioSessions() }.isNotEmpty() }
        val run = runBlocking { dao.getAllCardioSessions() }.single()
        assertEquals(177.0, run.distanceMeters, 15.0)
        assertTrue(runBlocking { dao.getRoutePointsForSession(run.id) }.size >= 2)

        // The summary opens; back on the log, a second session ended at once is thrown away.
        summaryShown()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Start outdoor session").performClick()
        compose.waitForText("Avg pace")
        compose.onNodeWithText("Start").performClick()
        service.get().onStartCommand(sent(), 0, 3)
        until { CardioTrackingService.isTracking }
        compose.onNodeWithText("End Session").performClick()
        service.get().onStartCommand(sent(), 0, 4)
        until { !CardioTrackingService.isTracking }
        assertEquals(1, runBlocking { dao.getAllCardioSessions() }.size)
        assertEquals(null, runBlocking { session.cardioRepository.getUnfinishedSession() })
    }

    /** Frames stepped by hand: the rename dialog's text field keeps Compose from ever idling. */
    private fun frames(n: Int) = repeat(n) { compose.mainClock.advanceTimeByFrame(); main.idle() }

    @Test fun anInterruptedSessionFoundAtStartIsEndedAndItsSummaryRenamesAndDeletesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val session = signedInWithProfile("Ada Lovelace <ada.interrupted@example.com>")
        val now = System.currentTimeMillis()
        runBlocking {
            session.cardioRepository.createUnfinishedSession(
                ActiveOutdoorSession(
                    state = "ACTIVE", startTimeMillis = now - 1_800_000, lastHeartbeatMillis = now - 600_000,
                    distanceMeters = 3000.0, sessionSteps = 3600, movingMillis = 1_200_000, activityKind = "running",
                ),
            )
        }
        // Outdoor cardio offers to resume or end it.
        val activity = openLog()
        compose.onNodeWithText("Start outdoor session").performClick()
        shot(activity.get(), "interrupted") { compose.waitForText("Resume session") }
        compose.onNodeWithText("End session").performScrollTo().performClick()
        val dao = session.db.cardioDao()
        until { runBlocking { dao.getAllCardioSessions() }.isNotEmpty() }
        assertEquals(3000.0, runBlocking { dao.getAllCardioSessions() }.single().distanceMeters, 0.1)
        assertEquals(null, runBlocking { session.cardioRepository.getUnfinishedSession() })

        // Its summary: renamed, shared as a card, deleted.
        summaryShown()
        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Rename session").performClick()
        frames(30)
        compose.onNodeWithText("Session name").assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement("Canal loop")
        frames(5)
        compose.onNodeWithText("Save").performClick()
        frames(30)
        until { runBlocking { dao.getAllCardioSessions() }.single().title == "Canal loop" }
        compose.mainClock.autoAdvance = true
        // Share leaves for the share card's route (its screen comes with its own issue), Back returns.
        compose.onNodeWithContentDescription("Share session").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Share session").fetchSemanticsNodes().isEmpty() }
        activity.get().onBackPressedDispatcher.onBackPressed()
        summaryShown()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Delete"))
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Delete this session?")
        compose.onAllNodesWithText("Delete").onLast().performClick()
        until { runBlocking { dao.getAllCardioSessions() }.isEmpty() }
    }
}
