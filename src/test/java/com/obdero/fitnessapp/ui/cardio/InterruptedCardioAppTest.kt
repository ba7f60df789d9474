/*
 * Checks that an unfinished outdoor session found when outdoor cardio opens can be ended, turning
 * it into a saved session. The row is written through the cardio repository before launch; opening
 * outdoor cardio offers to resume or end it, and ending must save one cardio session with its 3000
 * m and delete the unfinished row.
 */
package com.obdero.fitnessapp.ui.cardio

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.ActiveOutdoorSession
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class InterruptedCardioAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun anInterruptedSessionFoundAtStartIsEnded() {
        // Location and notification permissions are granted in advance, so outdoor cardio opens
        // without asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val session = signedInWithProfile("Ada Lovelace <ada.interrupted@example.com>")
        val now = System.currentTimeMillis()
        runBlocking {
            // Started 30 minutes ago (1,800,000 ms), last heartbeat 10 minutes ago (600,000 ms),
            // with 20 minutes (1,200,000 ms) counted as moving.
            session.cardioRepository.createUnfinishedSession(
                ActiveOutdoorSession(
                    state = "ACTIVE", startTimeMillis = now - 1_800_000, lastHeartbeatMillis = now - 600_000,
                    distanceMeters = 3000.0, sessionSteps = 3600, movingMillis = 1_200_000, activityKind = "running",
                ),
            )
        }
        launch()
        compose.waitForText("Home")
        compose.onNodeWithText("Log").performClick()
        compose.onNodeWithText("Start outdoor session").performClick()
        // Outdoor cardio offers to resume or end it.
        compose.waitForText("Resume session")
        // The End button may sit below the fold, so it is scrolled into view before the tap.
        compose.onNodeWithText("End session").performScrollTo().performClick()
        val dao = session.db.cardioDao()
        // Its summary opens once it is saved and the unfinished row is gone.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Share session").fetchSemanticsNodes().isNotEmpty() }
        // The saved distance must match the unfinished row's 3000 m within 0.1 m.
        assertEquals(3000.0, runBlocking { dao.getAllCardioSessions() }.single().distanceMeters, 0.1)
        // Ending must also remove the unfinished row, or it would be offered again on the next
        // open.
        assertEquals(null, runBlocking { session.cardioRepository.getUnfinishedSession() })
    }
}
