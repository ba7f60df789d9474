/*
 * Checks a full outdoor session driven through CardioTrackingService, then a second session ended
 * at once. Robolectric does not run services, so the test builds the service and hands it each
 * intent the screen sends, with rising start ids. Simulated GPS locations and the looper move the
 * clock together, as the service and recorder follow Robolectric's time. The first session is
 * ended through the notification's End intent and saved with a route; the second must leave no new
 * row and no unfinished one.
 */
package com.obdero.fitnessapp.ui.cardio

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.service.CardioTrackingService
import com.obdero.fitnessapp.service.CardioTrackingState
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
import org.robolectric.shadows.ShadowSystem

@RunWith(AppRunner::class)
// The tracking service's and the recorder's clock follow Robolectric's, as the fixes do.
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = ["com.obdero.fitnessapp.service", "com.obdero.fitnessapp.track"])
class OutdoorCardioAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so every use fetches the shadow of the current main looper.
     */
    private val main get() = shadowOf(Looper.getMainLooper())

    /** The intent the screen last sent to the tracking service. */
    private fun sent(): Intent = generateSequence { shadowOf(app).nextStartedService }
        .first { it.component?.className == CardioTrackingService::class.java.name }

    @Test fun anOutdoorSessionIsSavedWithItsRouteAndADiscardedOneSavesNothing() {
        // Granted in advance so starting outdoor tracking never stops to ask for a permission.
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS,
        )
        val session = signedInWithProfile("Ada Lovelace <ada.outdoor@example.com>")
        val activity = launch()
        compose.waitForText("Home")
        compose.onNodeWithText("Log").performClick()
        compose.onNodeWithText("Start outdoor session").performClick()
        compose.waitForText("Avg pace")
        compose.onNodeWithText("Start").performClick()
        // Built with the start intent the screen sent, then given its first command with start id
        // 1.
        val service: ServiceController<CardioTrackingService> =
            Robolectric.buildService(CardioTrackingService::class.java, sent()).create().startCommand(0, 1)
        until("tracking") { CardioTrackingService.isTracking }

        // A minute north at 3 m/s, one fix a second. The service's once-a-second tick waits for its
        // saves on the database's threads, so the clock moves on until the tick has shown the second.
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        // Sixty locations, one per simulated second.
        repeat(60) { second ->
            gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Dividing by 111,195 metres per degree of latitude moves each location 3 m north
                // of the one before it.
                latitude = 52.0 + second * 3 / 111_195.0
                longitude = 4.0
                accuracy = 5f
                // Times come from ShadowSystem so they agree with the clock the service and
                // recorder read.
                time = ShadowSystem.currentTimeMillis()
                elapsedRealtimeNanos = ShadowSystem.nanoTime()
            })
            main.idleFor(Duration.ofSeconds(1))
            // A short wait per second, passing once the tracking state's elapsed seconds exceed
            // the loop index.
            until("second $second shown", Duration.ofMillis(100)) { CardioTrackingState.snapshot.value.elapsedSec > second }
        }
        // Ended from the ongoing notification's End action.
        activity.newIntent(
            Intent(app, MainActivity::class.java).putExtra("navigate_to_outdoor_cardio", true)
                .putExtra(MainActivity.EXTRA_END_SESSION, true),
        )
        // The End intent reaches the running activity through newIntent, and the save screen shows
        // once it is handled.
        until("the end request taken") { compose.onAllNodesWithText("Save session").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Save session").performScrollTo().performClick()
        // The save sent a new intent to the service, delivered here by hand with start id 2.
        service.get().onStartCommand(sent(), 0, 2)
        // The summary opens once the session is saved with its route.
        until("the summary") { compose.onAllNodesWithContentDescription("Share session").fetchSemanticsNodes().isNotEmpty() }
        val dao = session.db.cardioDao()
        val run = runBlocking { dao.getAllCardioSessions() }.single()
        // Locations 0 to 59 span 59 steps of 3 m, about 177 m, allowed to differ by 15 m.
        assertEquals(177.0, run.distanceMeters, 15.0)
        // At least two route points must be saved for the session.
        assertTrue(runBlocking { dao.getRoutePointsForSession(run.id) }.size >= 2)

        // Back on the log, a second session ended at once is thrown away.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Start outdoor session").performClick()
        compose.waitForText("Avg pace")
        compose.onNodeWithText("Start").performClick()
        // Start id 3 delivers the second session's start.
        service.get().onStartCommand(sent(), 0, 3)
        until("tracking again") { CardioTrackingService.isTracking }
        compose.onNodeWithText("End Session").performClick()
        // Start id 4 delivers the end, ending tracking without a save.
        service.get().onStartCommand(sent(), 0, 4)
        until("tracking stopped") { !CardioTrackingService.isTracking }
        // Still the single row from the first session.
        assertEquals(1, runBlocking { dao.getAllCardioSessions() }.size)
        // No unfinished row is left behind by the discarded session.
        assertEquals(null, runBlocking { session.cardioRepository.getUnfinishedSession() })
    }
}
