/*
 * Opens the manual session form from the log screen and tries to save with no duration. It then
 * fills duration and distance and saves an outdoor session. The saved row is read back from the
 * cardio table to check its type, its distance in metres, its duration in seconds and that
 * calories were computed.
 */
package com.obdero.fitnessapp.ui.newsession

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.ui.strength.frames
import com.obdero.fitnessapp.ui.strength.scrollTo
import com.obdero.fitnessapp.ui.strength.scrollToEndByHand
import com.obdero.fitnessapp.ui.strength.startOnLog
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A past outdoor session is entered by hand; an empty duration is refused. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NewSessionAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aManualOutdoorSessionIsSavedWithItsDistanceAndCalories() {
        val session = signedInWithProfile("Ada Lovelace <ada.manual@example.com>")
        compose.startOnLog()
        compose.scrollTo("Log another past session")
        compose.onNodeWithText("Log another past session").performClick()
        compose.waitForText("New Session")

        // An empty duration is refused, as the strip above the button says.
        compose.scrollTo("Save session")
        // Checks that the form lists the accepted duration formats while the field is still empty.
        compose.onNodeWithText("Enter a duration (e.g. 01:43:34 or 45 for minutes)").assertExists()
        compose.onNodeWithText("Save session").performClick()
        compose.waitForIdle()
        // Nothing is written for the refused save, so the count stays 0.
        assertEquals(0, runBlocking { session.db.cardioDao().countSessions() })

        // A focused text field never lets Compose idle under Robolectric: frames stepped by hand.
        compose.scrollTo("Duration")
        compose.mainClock.autoAdvance = false
        // 30 alone is read as minutes, following the hint's 45-for-minutes format.
        compose.onNode(hasText("Duration") and hasSetTextAction()).performTextInput("30")
        compose.frames(5)
        // 5 is taken as kilometres: the assertion below expects 5,000 metres.
        compose.onNode(hasText("Distance") and hasSetTextAction()).performTextInput("5")
        compose.frames(5)
        // Save sits at the end of the form and is scrolled to by hand, since the clock no longer
        // advances on its own.
        compose.scrollToEndByHand()
        compose.onNodeWithText("Save session").performClick()
        // Each poll steps one frame so the save can complete while auto advance is off.
        until("the session saved") { compose.frames(1); runBlocking { session.db.cardioDao().countSessions() } > 0 }
        val saved = runBlocking { session.db.cardioDao().getAllCardioSessions() }.single()
        assertEquals("outdoor", saved.type)
        assertEquals(5_000.0, saved.distanceMeters, 0.5)
        // 30 minutes × 60 = 1,800 seconds.
        assertEquals(1_800, saved.durationSec)
        assertTrue(saved.caloriesBurned > 0)
    }
}
