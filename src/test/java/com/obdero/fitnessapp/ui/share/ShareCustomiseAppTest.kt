/*
 * Shares one run's card under its first look, then under the Sunset theme, then under the Bold
 * style before and after the stored progress reaches level 10. Decoded bitmaps are compared pixel
 * for pixel with sameAs. A locked tap must show its notice and leave the card identical, and after
 * progress is raised, Bold must become selected and change the card.
 */
package com.obdero.fitnessapp.ui.share

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.data.ProgressState
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Another theme and style give another card; a style above the user's level stays locked. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShareCustomiseAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun anotherThemeAndStyleGiveAnotherCard() {
        val session = signedInWithProfile("Ada Lovelace <ada.share.k2@example.com>")
        session.storedOutdoorRun()
        val activity = launch().get()
        compose.openRunCard()
        // The first share is the card as first opened and serves as the baseline for the theme
        // change.
        val midnight = compose.share(activity)

        compose.onNodeWithContentDescription("Sunset").performScrollTo().performClick()
        val sunset = compose.share(activity)
        // The theme tap alone must change at least one pixel of the exported card.
        assertFalse(sunset.sameAs(midnight))

        // Bold is locked below level 10: it says so and the card stays as it was.
        compose.onNodeWithText("Bold").performScrollTo().performClick()
        compose.waitForText("Bold unlocks at level 10")
        // The next share waits until the lock notice has gone from the screen.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Bold unlocks", substring = true).fetchSemanticsNodes().isEmpty() }
        assertTrue(compose.share(activity).sameAs(sunset))

        // Writing the progress row directly raises the level that the style lock checks, with no
        // XP events needed.
        runBlocking { session.db.xpDao().upsertProgress(ProgressState(highestLevel = 10, lastCelebratedLevel = 10)) }
        compose.onNodeWithText("Bold").performScrollTo().performClick()
        // The share waits until Bold reports itself selected, so the card it exports is drawn with
        // Bold.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bold") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(compose.share(activity).sameAs(sunset))
    }
}
