/*
 * Checks that opening the app with the achievements destination and an achievement id brings that
 * badge's title on screen. The test signs in a profile, takes the last achievement from its
 * repository, puts that achievement's id into the intent extras, and waits up to 30 seconds for
 * its title to be displayed.
 */
package com.obdero.fitnessapp.ui.achievements

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.signedInWithProfile
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A badge's notification opens the achievements list scrolled to that badge. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AchievementHighlightAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aBadgesNotificationOpensTheListAtThatBadge() {
        val session = signedInWithProfile("Ada Lovelace <ada.highlight@example.com>")
        val far = runBlocking {
            // The last entry is the one farthest from the top of the list, so seeing it displayed
            // shows the list moved to it on the 360 by 640 dp screen.
            session.achievementRepository.getAll().last()
        }
        launch(FitNotifier.openApp(app).putExtra(FitNotifier.EXTRA_DESTINATION, "achievements").putExtra(FitNotifier.EXTRA_ACHIEVEMENT_ID, far.id))
        // assertIsDisplayed throws while the title is missing or off screen; runCatching turns
        // that throw into a false result, so waitUntil keeps polling instead of failing at once.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithText(far.title).assertIsDisplayed() }.isSuccess }
    }
}
