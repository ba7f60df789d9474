/*
 * Checks the start screen twice. With no one signed in, the sign-in button shows; after an account
 * with a profile is stored, a fresh launch opens on Home with its tab selected.
 */
package com.obdero.fitnessapp.ui.navigation

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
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
class StartAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun freshStartShowsSignInAndASignedInUserWithAProfileReachesHome() {
        val first = launch()
        compose.waitForText("Continue with Google")
        // The first activity is destroyed so the second launch reads the newly stored sign-in.
        first.pause().stop().destroy()

        signedInWithProfile("Ada Lovelace <ada.start@example.com>")
        launch()
        compose.waitForText("Home")
        compose.onNodeWithText("Home").assertIsSelected()
    }
}
