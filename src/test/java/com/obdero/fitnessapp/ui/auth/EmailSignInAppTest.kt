/*
 * Checks email sign-in against an account that signed in with Google and then linked a password.
 * The account is created, given the password and signed out through the repository before launch,
 * so the app opens signed out. A wrong password must show the wrong-credentials message and leave
 * no current user; replacing it with the linked password must sign in and reach the intro.
 */
package com.obdero.fitnessapp.ui.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.auth.AuthError
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class EmailSignInAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matching both the label and a set-text action picks the input field itself rather than other
     * text that reads the same.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test fun emailSignInNeedsTheAccountsPassword() {
        // An account that signed in with Google and then set a password, on another phone.
        runBlocking {
            app.authRepository.signInWithGoogleIdToken("Alan Turing <alan@example.com>")
            app.authRepository.linkPassword("enigma42")
            // Signing out leaves the account and its password stored while the app starts at the
            // sign-in screen.
            app.authRepository.signOut()
        }
        launch()
        compose.waitForText("Continue with Google")
        field("Email").performTextInput("alan@example.com")
        field("Password").performTextInput("bombe")
        compose.onNodeWithText("Sign in").performClick()
        // The screen must show the exact message carried by AuthError.WrongCredentials; the !!
        // assumes that message is non-null.
        compose.waitForText(AuthError.WrongCredentials.message!!)
        assertEquals(null, app.authRepository.currentUser)

        // Replacement rather than input, so the correct password is not appended to the wrong one
        // still in the field.
        field("Password").performTextReplacement("enigma42")
        compose.onNodeWithText("Sign in").performClick()
        compose.waitForText("Every step counts")
        assertEquals("alan@example.com", app.authRepository.currentUser?.email)
    }
}
