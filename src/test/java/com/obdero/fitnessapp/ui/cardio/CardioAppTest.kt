/*
 * Checks an indoor cardio session that counts steps from the step-counter sensor, pauses, and is
 * saved. A step-counter sensor is registered on the shadow SensorManager before launch, the
 * session is started from the Log tab, and cumulative readings are sent with timestamps in
 * nanoseconds. The tracking service and recorder run on Robolectric's clock, so idling the main
 * looper moves their time together with the readings. After pausing, a further reading arrives,
 * and the saved row must hold 140 steps of type indoor.
 */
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
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
    /**
     * A getter rather than a stored value, so every use fetches the shadow of the current main
     * looper.
     */
    private val main get() = shadowOf(Looper.getMainLooper())

    /**
     * Waits for Home, opens the Log tab and waits for its title, returning the launched activity.
     */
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

    @Test fun anIndoorSessionCountsTheStepCounterPausesAndIsSaved() {
        // Activity recognition permits the step counter; notification permission lets the tracking
        // service post its notification without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Added before launch so getDefaultSensor returns a counter when the session starts.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        val session = signedInWithProfile("Ada Lovelace <ada.indoor@example.com>")
        openLog()
        compose.onNodeWithText("Indoor").performClick()
        compose.waitForText("Start indoor session")
        compose.onNodeWithText("Start indoor session").performClick()
        compose.waitForText("Start Session")
        compose.onNodeWithText("Start Session").performClick()
        compose.waitForText("Tracking")

        val counter = app.getSystemService(SensorManager::class.java)!!.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // The counter reports a running total, so each call passes the total so far; seconds
        // become nanoseconds for the event timestamp.
        fun walk(total: Float, atSec: Long) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder(counter, floatArrayOf(total)).setTimestamp(atSec * 1_000_000_000L).build(),
        )
        // The first reading sets the baseline of 1000; the later totals count from it.
        walk(1000f, 0)
        // Thirty steps in 20 seconds, a walking rate.
        walk(1030f, 20)
        // 100 steps in 2 s are more than a walker takes: the excess waits for the next reading and counts once.
        walk(1130f, 22)
        // The total reaches 1140, 140 above the baseline, before the pause.
        walk(1140f, 50)
        // Forty seconds on the main looper let the tracker take in the readings before the pause.
        main.idleFor(Duration.ofSeconds(40))
        compose.onNodeWithContentDescription("Pause").performClick()
        compose.waitForText("Paused")
        // Sixty steps arrive while paused, and the saved count must exclude them.
        walk(1200f, 60)
        compose.onNodeWithText("End Session").performClick()
        compose.waitForText("Save session")
        // The save button may sit below the fold on the small screen, so it is scrolled into view
        // first.
        compose.onNodeWithText("Save session").performScrollTo().performClick()

        var saved = runBlocking { session.db.cardioDao().getAllCardioSessions() }
        // Re-reads inside the wait and keeps the last result, since the save finishes on its own
        // time after the tap.
        until("the session saved") { saved = runBlocking { session.db.cardioDao().getAllCardioSessions() }; saved.isNotEmpty() }
        // 1140 minus 1000 gives 140, so the burst counted once and the paused steps not at all.
        assertEquals(140, saved.single().steps)
        assertEquals("indoor", saved.single().type)
    }
}
