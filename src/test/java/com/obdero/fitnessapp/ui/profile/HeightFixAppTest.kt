/*
 * Signs in directly, stores a profile whose height is 5.9 cm, and launches the app. It then
 * answers the home screen's height prompt and checks that the stored height becomes the centimetre
 * value of 5 ft 9 in.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.units.HeightUnits
import com.obdero.fitnessapp.waitForText
import com.obdero.fitnessapp.until
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A height stored as 5.9 cm (feet typed as centimetres) gets the fix offer on home. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HeightFixAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aHeightStoredAsFeetGetsTheFixOffer() {
        val session = runBlocking {
            app.authRepository.signInWithGoogleIdToken("Ada Lovelace <ada.height@example.com>")
            app.session.apply {
                sync.markNothingToRestore()
                // The 5.9 stored here is what the prompt offers to read as 5 ft 9 in, the answer
                // tapped below.
                db.userProfileDao().upsert(UserProfile(fullName = "Ada Lovelace", username = "ada", heightCm = 5.9, weightKg = 60.0))
            }
        }
        launch()
        compose.waitForText("Quick height check", 90_000)
        compose.onNodeWithText("Yes, 5 ft 9 in").performClick()
        // The expected value comes from HeightUnits.feetInchesToCm(5, 9) rather than a literal, so
        // the check follows the app's own conversion. The !! fails the poll if the profile is
        // missing.
        until("the change stored") { runBlocking { session.userProfileRepository.getProfile()!!.heightCm } == HeightUnits.feetInchesToCm(5, 9) }
    }
}
