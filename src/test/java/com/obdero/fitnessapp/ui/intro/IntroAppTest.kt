/*
 * Walks a first-time user from sign-in through the three intro pages and checks the stored intro
 * flag: false while the first page shows, true after Get started. The account picker is given an
 * account before the sign-in button is tapped, so the tap has an account to use.
 */
package com.obdero.fitnessapp.ui.intro

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.GoogleAccountPicker
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.waitForText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class IntroAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun introPagesThroughAndMarksItselfSeen() {
        launch()
        compose.waitForText("Continue with Google")
        // Set after the sign-in screen is up and before the tap that reads it.
        GoogleAccountPicker.account = "Grace Hopper <grace.intro@example.com>"
        compose.onNodeWithText("Continue with Google").performClick()
        compose.waitForText("Every step counts")
        // Reaching the first page must not mark the intro as seen.
        assertFalse(app.firstRun.introSeen)

        compose.onNodeWithText("Next").performClick()
        compose.waitForText("Keep your streak")
        compose.onNodeWithText("Next").performClick()
        compose.waitForText("Level up as you move")
        compose.onNodeWithText("Get started").performClick()
        // Seen, and the intro leaves for the profile setup.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Get started").fetchSemanticsNodes().isEmpty() }
        // Checked after the intro has left, so the flag is stored by the time navigation moves on.
        assertTrue(app.firstRun.introSeen)
    }
}
