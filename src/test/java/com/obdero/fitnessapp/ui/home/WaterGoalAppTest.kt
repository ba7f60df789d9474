/*
 * Sets a water goal and a glass size through the long-press dialog on home, then changes the
 * stored weight twice to move the suggested goal. The first change is answered with Keep mine and
 * must leave the hand-set 3,000 ml. The second is answered with Use it, which must store the
 * suggestion's base amount and mark the goal as suggested. Profile reads go straight to the DAO
 * each time, so every assertion sees what the app has committed.
 */
package com.obdero.fitnessapp.ui.home

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.hydration.WaterGoalRepository
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A water goal and glass size set by hand are kept; a changed suggestion is kept once, then taken. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WaterGoalAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Frames stepped by hand: a text field in a dialog keeps Compose from idling under Robolectric. */
    private fun frames(n: Int) = repeat(n) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun aSetWaterGoalIsKeptAndASuggestionAccepted() {
        val session = signedInWithProfile("Ada Lovelace <ada.water@example.com>")
        val profiles = session.db.userProfileDao()
        launch()
        compose.waitUntil(30_000) {
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Add a glass", substring = true)) }.isSuccess
        }
        // A long press on the water amount opens the goal dialog; " ml" matched by substring finds
        // that amount.
        compose.onNodeWithText(" ml", substring = true).performTouchInput { longClick() }
        // From here until Save, frames are stepped by hand; auto advance is switched back on once
        // the dialog has closed.
        compose.mainClock.autoAdvance = false
        frames(30)
        compose.onNode(hasSetTextAction()).performTextReplacement("3000")
        // Picks the 300 ml glass size, which the settings check below expects.
        compose.onNodeWithText("300 ml").performClick()
        frames(10)
        compose.onNodeWithText("Save").performClick()
        frames(60)
        compose.mainClock.autoAdvance = true
        // Polled because the save may finish after the click returns.
        until("the set goal stored") { runBlocking { profiles.get()!!.dailyWaterGoalMl } == 3000 }
        // A goal typed by hand is stored with waterGoalSuggested false, the flag that Use it later
        // turns true.
        assertFalse(runBlocking { profiles.get()!!.waterGoalSuggested })
        compose.waitForText("0 / 3,000 ml")
        assertEquals(300, runBlocking { app.settingsRepository.current().glassSizeMl })

        // The weight changes, so does the suggestion: the set goal is kept once, then the next one is taken.
        fun weigh(kg: Double) = runBlocking {
            // Writes the new weight, then computes the suggestion from the reloaded profile and
            // returns its base, so the test knows the value Use it should store.
            profiles.upsert(profiles.get()!!.copy(weightKg = kg))
            WaterGoalRepository.suggestionFor(profiles.get()!!)!!.baseMl
        }
        weigh(70.0)
        compose.waitForText("Your suggested water goal is now")
        // The notice may sit under the bottom bar: its links are tapped through their click actions.
        compose.onNodeWithText("Keep mine").performSemanticsAction(SemanticsActions.OnClick)
        // The notice counts as closed once no Keep mine node remains.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Keep mine").fetchSemanticsNodes().isEmpty() }
        // Keeping leaves the 3,000 ml goal set by hand untouched.
        assertEquals(3000, runBlocking { profiles.get()!!.dailyWaterGoalMl })
        // A second weight change brings the notice back, and this time it is answered with Use it.
        val suggested = weigh(80.0)
        compose.waitForText("Use it")
        compose.onNodeWithText("Use it").performSemanticsAction(SemanticsActions.OnClick)
        until("the suggestion taken") { runBlocking { profiles.get()!!.dailyWaterGoalMl } == suggested }
        assertTrue(runBlocking { profiles.get()!!.waterGoalSuggested })
    }
}
