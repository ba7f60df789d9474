/*
 * Checks that when another device claims the signed-in account's session, this app signs out and
 * shows why. After a Google sign-in the activity is paused and stopped, the claim is written
 * through FirestoreSessionRemote under a different device and session id, and the activity is
 * resumed. On return the app must show a notice naming the other device, show the sign-in button
 * again and have no current user.
 */
package com.obdero.fitnessapp.ui.auth

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.GoogleAccountPicker
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.cloud.FirestoreSessionRemote
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.waitForText
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import android.os.Looper

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignedOutNoticeAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun anotherPhoneSigningInSignsThisOneOutWithANotice() {
        // The activity controller is kept so the test can move the app to the background and back.
        val main = launch()
        compose.waitForText("Continue with Google")
        GoogleAccountPicker.account = "Ada Lovelace <ada@example.com>"
        compose.onNodeWithText("Continue with Google").performClick()
        compose.waitForText("Every step counts")
        // The uid is captured while signed in, because the claim below is made against this
        // account.
        val uid = app.authRepository.currentUser!!.uid

        // While this phone is in the background, the account signs in on another phone.
        main.pause().stop()
        // One second on the main looper lets the stop settle before the claim arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The first two arguments are the other device's name and version, which the notice is
        // expected to show; the device and session ids differ from this phone's.
        runBlocking { FirestoreSessionRemote("Pixel 9", "1.2").claim(uid, "phone-b", "session-b") }
        main.start().resume()

        compose.waitForText("signed in on another phone (Pixel 9")
        compose.onNodeWithText("Continue with Google").assertExists()
        // The notice alone is not enough; the auth repository must also have dropped the user.
        assertEquals(null, app.authRepository.currentUser)
    }
}
