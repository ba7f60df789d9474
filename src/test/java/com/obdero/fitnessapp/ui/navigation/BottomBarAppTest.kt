/*
 * Switches between the Log and Home tabs of the bottom bar. It checks which tab is selected and
 * that the log screen's heading appears only while Log is shown.
 */
package com.obdero.fitnessapp.ui.navigation

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BottomBarAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun theBottomBarSwitchesBetweenTheMainScreens() {
        signedInWithProfile("Ada Lovelace <ada.tabs@example.com>")
        launch()
        compose.waitForText("Home")
        compose.onNodeWithText("Log").performClick()
        compose.waitForText("Log a session")
        compose.onNodeWithText("Log").assertIsSelected()

        compose.onNodeWithText("Home").performClick()
        // Waits for the switch to settle before checking that the log heading has left the tree.
        compose.waitForIdle()
        compose.onNodeWithText("Home").assertIsSelected()
        compose.onNodeWithText("Log a session").assertDoesNotExist()
    }
}
