/*
 * Tests two shared design components in isolation, outside the app's own runner and with a plain
 * Application. Each test builds a bare ComponentActivity under Robolectric, sets its content
 * inside the app theme, and drives it through the empty compose rule. One test checks that a
 * switch row flips its state when its subtitle is tapped. The other checks that a confirm dialog
 * runs its action exactly once and leaves the screen.
 */
package com.obdero.fitnessapp.ui.design

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.ui.theme.FitnessappTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DesignKitTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun show(content: @Composable () -> Unit) {
        // setup takes the activity through create, start and resume, so a composition exists for
        // the rule to find.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { FitnessappTheme(content = content) }
    }

    @Test
    fun switchRowTogglesFromAnywhereOnTheRow() {
        // Held in Compose state, so the row recomposes when the callback sets it and the toggle's
        // on state can be asserted.
        var on by mutableStateOf(false)
        show { SwitchRow("Haptic feedback", "Subtle vibration on taps", on) { on = it } }
        // The subtitle is tapped instead of the switch, so the test passes only if the whole row
        // takes the click.
        compose.onNodeWithText("Subtle vibration on taps").performClick()
        assertTrue(on)
        compose.onNode(isToggleable()).assertIsOn()
    }

    @Test
    fun confirmDialogRunsTheActionThenCloses() {
        var open by mutableStateOf(true)
        // A plain counter: it never needs to trigger recomposition, only to record how many times
        // onConfirm ran.
        var deleted = 0
        show {
            if (open) {
                ConfirmDialog(
                    title = "Delete template",
                    message = "Remove it?",
                    confirmLabel = "Delete",
                    onConfirm = { deleted++ },
                    onDismiss = { open = false },
                    destructive = true,
                )
            }
        }
        compose.onNodeWithText("Delete").performClick()
        compose.waitForIdle()
        assertEquals(1, deleted)
        // Only onDismiss sets open to false, so the dialog leaving the tree shows that confirming
        // also called onDismiss.
        compose.onNodeWithText("Remove it?").assertDoesNotExist()
    }
}
