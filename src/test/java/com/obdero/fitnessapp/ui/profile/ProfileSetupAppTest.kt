/*
 * Signs a new account in without a profile, skips the intro and walks the setup steps. Those steps
 * are name and username, height in cm and weight in kg, then birthday is skipped and the flow
 * finishes at water. Each Next is paired with a wait for the following step's title through
 * next(). The test then checks the four stored profile fields and that the username claim resolves
 * to the account's uid.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A new account goes from the intro through the profile setup to home. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileSetupAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * hasText also matches a text field's label, and hasSetTextAction narrows the match to the
     * editable field itself.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun next(step: SetupStep) {
        compose.onNodeWithText("Next").performClick()
        // Waiting on the step's title after each Next keeps the following input from landing on
        // the previous step.
        compose.waitForText(step.title)
    }

    @Test fun aNewAccountSetsUpItsProfileAndReachesHome() {
        val session = runBlocking {
            app.authRepository.signInWithGoogleIdToken("Grace Hopper <grace.setup@example.com>")
            // apply returns the session itself, which becomes the value of runBlocking.
            app.session.apply { sync.markNothingToRestore() }
        }
        launch()
        compose.waitForText("Skip")
        compose.onNodeWithText("Skip").performClick()

        compose.waitForText(SetupStep.NAME.title)
        field("Username").performTextInput("gracehopper")
        // No name yet: the step can't go on.
        compose.onNodeWithText("Next").assertIsNotEnabled()
        field("Full name").performTextInput("Grace Hopper")
        next(SetupStep.HEIGHT)
        // Several nodes show "cm". The first is tapped to pick the unit before the field labelled
        // "cm" takes input.
        compose.onAllNodesWithText("cm").onFirst().performClick()
        field("cm").performTextInput("170")
        next(SetupStep.WEIGHT)
        compose.onAllNodesWithText("kg").onFirst().performClick()
        field("kg").performTextInput("65")
        next(SetupStep.BIRTHDAY)
        // Birthday is skipped with its own Skip, so the next wait targets the water step directly
        // rather than going through next().
        compose.onNodeWithText("Skip").performClick()
        compose.waitForText(SetupStep.WATER.title)
        compose.onNodeWithText("Done").performClick()
        compose.waitForText("Home")

        val profile = runBlocking { session.userProfileRepository.getProfile()!! }
        // All four fields are compared in one list, so a mismatch shows every value. Height and
        // weight come back as the doubles 170.0 and 65.0.
        assertEquals(listOf("Grace Hopper", "gracehopper", 170.0, 65.0), listOf(profile.fullName, profile.username, profile.heightCm, profile.weightKg))
        // lookup yields a pair whose first item must equal the uid. The ?. gives null when no
        // claim exists, which fails the check.
        assertEquals(session.uid, runBlocking { session.usernameClaims.lookup("gracehopper")?.first })
    }
}
