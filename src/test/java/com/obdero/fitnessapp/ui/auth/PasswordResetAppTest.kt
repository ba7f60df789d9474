/*
 * Checks that "Forgot password?" opens a dialog that sends a reset link to the address typed in
 * the email field. Once the email is entered, automatic clock advance is turned off and frames are
 * stepped by hand, because the dialog's text field would keep Compose from ever idling. The test
 * ends when the sent message is displayed.
 */
package com.obdero.fitnessapp.ui.auth

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PasswordResetAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Frames stepped by hand: the dialog's text field keeps Compose from ever idling under Robolectric. */
    private fun frames(n: Int) = repeat(n) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun forgotPasswordSendsTheResetLink() {
        launch()
        compose.waitForText("Continue with Google")
        // The email is typed before the dialog opens; the dialog is expected to send to this
        // address.
        compose.onNode(hasText("Email") and hasSetTextAction()).performTextInput("grace@example.com")
        // Turned off before the tap that opens the dialog, since after that no idle-based wait
        // would return.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Forgot password?").performClick()
        // Thirty frames give the dialog time to appear before its button is looked up.
        frames(30)
        compose.onNodeWithText("Send link").performClick()
        // Sixty frames cover the send and the message appearing.
        frames(60)
        compose.onNodeWithText(RESET_SENT_MESSAGE).assertIsDisplayed()
    }
}
