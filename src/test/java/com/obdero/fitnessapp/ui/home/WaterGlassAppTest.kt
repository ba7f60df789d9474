/*
 * Taps the add-a-glass button on home and checks the stored total for today before and after Undo.
 * waterToday reads the first value of the repository's flow, so each call takes a fresh snapshot
 * instead of a live subscription.
 */
package com.obdero.fitnessapp.ui.home

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A glass raises today's water and Undo takes it back. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WaterGlassAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aGlassRaisesTodaysWaterAndUndoTakesItBack() {
        val session = signedInWithProfile("Ada Lovelace <ada.glass@example.com>")
        fun waterToday() = runBlocking { session.hydrationRepository.observeTodayTotalMl().first() }
        launch()
        compose.waitUntil(30_000) {
            // The button sits below the fold, so the scroll is retried until the node is composed
            // and reachable.
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasContentDescription("Add a glass (250 ml)")) }.isSuccess
        }
        compose.onNodeWithContentDescription("Add a glass (250 ml)").performClick()
        compose.waitForText("Added 250 ml")
        // Read right after the snackbar appears, when the glass is already stored: 0 + 250 = 250
        // ml.
        assertEquals(250, waterToday())
        compose.onNodeWithText("Undo").performClick()
        // Undo is checked by polling, since the removal may land after the click returns.
        until("the glass taken back") { waterToday() == 0 }
    }
}
