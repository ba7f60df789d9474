/*
 * Builds the signed-in account by hand instead of with signedInWithProfile, so a cardio session
 * can exist before restore is marked done and the backfill can credit it. The test then checks the
 * stored backfillIntroSeen flag around the intro: false before launch, true after Nice, and the
 * intro absent on a second launch of the activity.
 */
package com.obdero.fitnessapp.ui.levels

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.noon
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** After the backfill credits past activity, its intro shows once. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BackfillIntroAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun theBackfillIntroShowsOnceWhenOwed() {
        val session = runBlocking {
            app.authRepository.signInWithGoogleIdToken("Ada Lovelace <ada.backfill@example.com>")
            app.session.apply {
                // Yesterday's session is there before the data counts as restored, so the backfill sees it.
                db.cardioDao().insertCardioSession(CardioSession(date = noon(LocalDate.now().minusDays(1)), type = "indoor",
                    durationSec = 25 * 60, distanceMeters = 0.0, steps = 0, avgPace = 0.0))
                sync.markNothingToRestore()
                db.userProfileDao().upsert(UserProfile(fullName = "Ada Lovelace", username = "ada", heightCm = 170.0, weightKg = 60.0))
                // The backfill runs here, before launch, so the intro is already owed when home
                // first appears.
                xpAwarder.backfillOnce()
            }
        }
        // The backfill stores progress with the intro still unseen.
        assertFalse(runBlocking { session.db.xpDao().progress()!!.backfillIntroSeen })
        val first = launch()
        compose.waitForText("from your past activity")
        compose.onNodeWithText("Nice").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("from your past activity", substring = true).fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { session.db.xpDao().progress()!!.backfillIntroSeen })
        // The first activity is torn down before the second launch, so only one activity's UI is
        // in the tree.
        first.pause().stop().destroy()

        launch()
        compose.waitForText("Home")
        // Home is up and no intro text exists, so the stored flag keeps the intro from showing
        // again.
        compose.onNodeWithText("from your past activity", substring = true).assertDoesNotExist()
    }
}
