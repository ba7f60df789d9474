/*
 * Unlocks the first stored achievement, launches the app on its celebration through an intent with
 * extras, and goes on to the detail, whose share button opens the card. A second launch then
 * shares today's card from the daily goals. Both PNGs are read back through the share helper and
 * must be 1080 by 1920. The first activity is taken through its lifecycle to destroyed before the
 * second launch, so only one activity is live when the second share reads started activities.
 */
package com.obdero.fitnessapp.ui.share

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** An achievement's card from its detail, and today's card from the daily goals. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShareAchievementAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun anAchievementCardAndTodaysCardAreDrawn() {
        val session = signedInWithProfile("Ada Lovelace <ada.share.k3@example.com>")
        val achievement = runBlocking {
            // The repository's first achievement is used, so the test does not depend on any
            // particular id, and that id is passed to the launch below.
            session.achievementRepository.getAll().first().also {
                session.achievementRepository.unlock(it.id)
                session.achievementRepository.markSeen(it.id)
            }
        }
        // From the achievement's celebration to its detail, whose share button opens the card.
        val controller = launch(
            FitNotifier.openApp(app)
                .putExtra(MainActivity.EXTRA_DESTINATION, MainActivity.DESTINATION_CELEBRATION)
                .putExtra(MainActivity.EXTRA_ACHIEVEMENT_ID, achievement.id),
        )
        compose.waitForText("View Achievement")
        compose.onNodeWithText("View Achievement").performClick()
        // Waits for the share button with fetchSemanticsNodes, which returns an empty list instead
        // of failing while the detail is still loading, for up to 30 seconds.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Share achievement").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Share achievement").performClick()
        compose.cardDrawn()
        compose.onNodeWithText("Anime").assertExists()
        // The chooser intent is recorded on the activity held by the controller, so share reads it
        // from that activity.
        assertEquals(1080 to 1920, compose.share(controller.get()).let { it.width to it.height })
        // Pause, stop and destroy run in lifecycle order to end the first activity before the app
        // is launched again.
        controller.pause().stop().destroy()

        // Opened again, today's goals share today's card.
        val activity = launch().get()
        compose.waitForText("Today's goals")
        // With substring, the tap still finds the goals entry when more text follows the label in
        // the same node.
        compose.onNodeWithText("Today's goals", substring = true).performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Share today").fetchSemanticsNodes().isNotEmpty() }
        // Pressing share on today's card must again draw a preview before cardDrawn returns.
        compose.onNodeWithContentDescription("Share today").performClick()
        compose.cardDrawn()
        assertEquals(1080 to 1920, compose.share(activity).let { it.width to it.height })
    }
}
