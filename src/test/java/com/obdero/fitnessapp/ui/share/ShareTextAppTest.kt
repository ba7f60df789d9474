/*
 * Inserts an indoor session at noon today, opens it from History and taps its share button,
 * expecting plain text instead of an image. The chooser intent is polled from the shadow
 * activity's started-activity queue, and the send intent inside it is checked for its MIME type
 * and text.
 */
package com.obdero.fitnessapp.ui.share

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.noon
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An indoor session's summary shares plain text through the share sheet. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShareTextAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun anIndoorSessionIsSharedAsText() {
        val session = signedInWithProfile("Ada Lovelace <ada.share.k4@example.com>")
        runBlocking {
            // With zero distance and 1500 steps, the session gives the shared text a step count to
            // check without a distance.
            session.db.cardioDao().insertCardioSession(
                CardioSession(date = noon(LocalDate.now()), type = "indoor", durationSec = 1200, distanceMeters = 0.0, steps = 1500, avgPace = 0.0),
            )
        }
        val activity = launch().get()
        compose.waitForText("History")
        compose.onNodeWithText("History").performClick()
        compose.waitForText("Indoor cardio")
        compose.onNodeWithText("Indoor cardio").performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Share session").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Share session").performClick()
        var chooser: Intent? = null
        // until polls because the chooser starts after the click returns.
        until("the share sheet") {
            // Draining the queue skips any other started activity and keeps the first chooser.
            chooser = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/plain", send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text is also the failure message, so a mismatch prints what was shared, and the
        // count 1500 must appear with a thousands separator.
        assertTrue(text, text.startsWith("Indoor cardio on TheODU: ") && "1,500 steps" in text)
    }
}
