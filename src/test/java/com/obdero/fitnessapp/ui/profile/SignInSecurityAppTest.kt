/*
 * Drives the profile's password sheet through setting, changing and removing a password with the
 * Compose clock paused and frames stepped by hand. After each action it checks the sheet's message
 * and the account state through authRepository. After setting, hasPassword must be true. After
 * changing, an email sign-in must work with the new password. After removing, the providers must
 * be Google only and the email sign-in must fail. Once autoAdvance is off, frames and framesUntil
 * stand in for waitForText.
 */
package com.obdero.fitnessapp.ui.profile

import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.auth.SignInAccount
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Sign-in security through the profile: a password is set (a short one refused), changed (a wrong current one
 * refused) and removed; each step shows in what the account can sign in with.
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignInSecurityAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Frames stepped by hand: the sheet's text fields keep Compose from ever idling under Robolectric. */
    private fun frames(n: Int) = repeat(n) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    /**
     * Matching the Button role tells the sheet's button apart from other nodes with the same text,
     * such as the profile row also labelled "Change password".
     */
    private fun button(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

    /** Frames until some node shows [text]. */
    private fun framesUntil(text: String) = until("\"$text\" shown") {
        // Two frames pass between checks, so until's polling is what moves the UI forward.
        frames(2)
        // substring = true lets a longer message that contains the text count as shown.
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun aPasswordIsSetChangedAndRemovedFromTheProfile() {
        val email = "ada.password@example.com"
        signedInWithProfile("Ada Lovelace <$email>")
        launch()
        compose.waitForText("Home", 90_000)
        compose.onNodeWithText("Profile").performClick()
        compose.waitUntil(60_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Set a password")) }.isSuccess }
        // Switched off only after the scroll has settled. From here on, time moves only through
        // frames().
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Set a password").performClick()
        // 60 frames give the sheet time to open and settle before its fields are used.
        frames(60)
        field("New password").performTextInput("short")
        field("Confirm new password").performTextInput("short")
        button("Save password").performClick()
        frames(10)
        // "short" has 5 characters, below the 8-character minimum the message states.
        compose.onNodeWithText("Use at least 8 characters.").assertExists()

        // performTextReplacement swaps out "short" rather than appending to it. "engine42" is
        // exactly 8 characters.
        field("New password").performTextReplacement("engine42")
        field("Confirm new password").performTextReplacement("engine42")
        button("Save password").performClick()
        // Done: the sheet closes with its message.
        framesUntil("Password set.")
        // The sheet's explanatory text is gone, matched by substring.
        compose.onNodeWithText("Then you can sign in", substring = true).assertDoesNotExist()
        assertEquals(true, app.authRepository.currentAccount()?.hasPassword)

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Change password"))
        compose.onNodeWithText("Change password").performClick()
        frames(60)
        // The new password is valid and confirmed, so only the current-password check can refuse
        // this attempt.
        field("Current password").performTextInput("wrong-pass1")
        field("New password").performTextInput("Lantern-88b")
        field("Confirm new password").performTextInput("Lantern-88b")
        button("Change password").performClick()
        framesUntil("That's not your current password.")

        // Only the current field is replaced. The new and confirm fields keep "Lantern-88b" from
        // the refused attempt.
        field("Current password").performTextReplacement("engine42")
        button("Change password").performClick()
        framesUntil("Password changed.")
        field("Current password").assertDoesNotExist()
        // A direct email sign-in with the new password shows the change took effect in
        // authRepository, not only in the UI.
        runBlocking { assertEquals(email, app.authRepository.signInWithEmail(email, "Lantern-88b").user.email) }

        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Remove password"))
        compose.onNodeWithText("Remove password").performClick()
        frames(10)
        // This is the confirmation dialog's Remove, reached after the sheet's "Remove password".
        compose.onNodeWithText("Remove").performClick()
        framesUntil("Password removed.")
        // The set must equal exactly Google, so the email provider is gone.
        assertEquals(setOf(SignInAccount.GOOGLE), app.authRepository.currentAccount()?.providers)
        runBlocking {
            // Signs out first so the email attempt stands alone. runCatching turns a thrown error
            // into the expected failure.
            app.authRepository.signOut()
            assertTrue(runCatching { app.authRepository.signInWithEmail(email, "Lantern-88b") }.isFailure)
        }
    }
}
