package com.obdero.fitnessapp.ui.profile

import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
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

/** B6: a password set on the profile then signs the account in by email; a short one is refused. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignInSecurityAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Frames stepped by hand: the sheet's text fields keep Compose from ever idling under Robolectric. */
    private fun frames(n: Int) = repeat(n) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test fun aPasswordSetHereSignsInByEmail() {
        signedInWithProfile("Ada Lovelace <ada.password@example.com>")
        launch()
        compose.waitForText("Home", 90_000)
        compose.onNodeWithText("Profile").performClick()
        compose.waitUntil(60_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Set a password")) }.isSuccess }
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Set a password").performClick()
        frames(60)
        field("New password").performTextInput("short")
        field("Confirm new password").performTextInput("short")
        compose.onNodeWithText("Save password").performClick()
        frames(10)
        compose.onNodeWithText("Use at least 8 characters.").assertExists()

        field("New password").performTextReplacement("engine42")
        field("Confirm new password").performTextReplacement("engine42")
        compose.onNodeWithText("Save password").performClick()
        repeat(200) { if (app.authRepository.currentAccount()?.hasPassword != true) { frames(2); Thread.sleep(50) } }
        // Done: the sheet closes.
        frames(60)
        compose.onNodeWithText("Save password").assertDoesNotExist()

        runBlocking {
            app.authRepository.signOut()
            assertEquals("ada.password@example.com", app.authRepository.signInWithEmail("ada.password@example.com", "engine42").user.email)
        }
    }
}
