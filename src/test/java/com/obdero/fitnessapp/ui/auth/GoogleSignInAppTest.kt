/*
 * Checks that a Google account new to the app signs in from the first screen and reaches the
 * intro. The test account is set on GoogleAccountPicker before the button is tapped; afterwards
 * the current user must carry that account's email and display name, and sync must report the
 * restore as done because nothing existed to restore.
 */
package com.obdero.fitnessapp.ui.auth

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.GoogleAccountPicker
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GoogleSignInAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun newGoogleUserSignsInAndReachesTheIntro() {
        launch()
        compose.waitForText("Continue with Google")
        // Set before the tap, since the picker's account is read when sign-in starts.
        GoogleAccountPicker.account = "Grace Hopper <grace@example.com>"
        compose.onNodeWithText("Continue with Google").performClick()
        compose.waitForText("Every step counts")
        val user = app.authRepository.currentUser!!
        // Comparing pairs checks email and display name in one assertion and reports both on
        // failure.
        assertEquals("grace@example.com" to "Grace Hopper", user.email to user.displayName)
        // A new account has nothing to restore.
        assertTrue(runBlocking { app.session.sync.isRestored() })
    }
}
