/*
 * Checks the achievements list reached through a notification intent, its Unlocked filter, and
 * tapping a badge to open its detail. Before launch, the second achievement is unlocked and marked
 * seen while the first stays locked, so the filter has one entry to show and one to hide. The test
 * then taps the filter and the earned badge in turn, waiting for text after each step.
 */
package com.obdero.fitnessapp.ui.achievements

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The achievements list (opened from a notification) filtered to unlocked, then a badge's detail. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AchievementsAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun theUnlockedFilterShowsAnUnlockedBadgeAndATapOpensIt() {
        val session = signedInWithProfile("Ada Lovelace <ada.badges@example.com>")
        val (earned, locked) = runBlocking {
            val all = session.achievementRepository.getAll()
            // Index 1 is unlocked and index 0 is left locked, so the repository must hold at least
            // two achievements.
            session.achievementRepository.unlock(all[1].id)
            session.achievementRepository.markSeen(all[1].id) // celebrated already: no overlay
            // Returns the pair as (earned, locked) to match the destructuring above.
            all[1] to all[0]
        }
        launch(FitNotifier.openApp(app).putExtra(FitNotifier.EXTRA_DESTINATION, "achievements"))
        compose.waitForText("Overall Progress")
        // With exactly one badge unlocked, the progress count begins with "1 / ", followed by the
        // total.
        compose.waitForText("1 / ")

        compose.onNodeWithText("Unlocked").performClick()
        compose.waitForText("Unlocked · ")
        // The locked badge's title must be absent under the filter, not merely off screen.
        compose.onNodeWithText(locked.title).assertDoesNotExist()
        compose.onNodeWithText(earned.title).performClick()
        compose.waitForText("Achievement info")
    }
}
