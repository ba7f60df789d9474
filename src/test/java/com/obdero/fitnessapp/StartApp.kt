/*
 * Launches the real app, optionally signs in through the account picker shadow, and saves a
 * picture of whatever screen the app reaches. It asserts nothing beyond the waits succeeding, so
 * it serves as a runnable start rather than a check.
 */
package com.obdero.fitnessapp

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README "Start"): the app in its host, Robolectric. Android's part ([AppRunner])
 * creates FitnessApplication and MainActivity from the manifest; the screen the app reaches is
 * drawn to target/start.png. With -Dstart.account="Name <email>" the credential provider
 * ([GoogleAccountPicker]) offers that Google account and the start taps "Continue with Google".
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val activity = launch().get()
        compose.waitForText("Continue with Google")
        // A missing or blank start.account property skips sign-in, so the picture then shows the
        // sign-in screen.
        System.getProperty("start.account")?.takeIf { it.isNotBlank() }?.let { account ->
            GoogleAccountPicker.account = account
            compose.onNodeWithText("Continue with Google").performClick()
            // The sign-in button disappearing is taken as the sign that sign-in has moved the app
            // on.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Continue with Google").fetchSemanticsNodes().isEmpty() }
            // Lets recomposition settle, so the picture shows the finished screen and not a frame
            // in the middle of a change.
            compose.waitForIdle()
        }
        // The path is relative to the directory the tests run in.
        screenshot(activity, File("target/start.png"))
        println("The app reached its first screen: target/start.png")
    }
}
