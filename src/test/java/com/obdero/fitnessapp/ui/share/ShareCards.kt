/*
 * Provides the helpers shared by the share-card tests: seeding a stored outdoor run, going to its
 * card, waiting for the preview and sharing it. Callers use them in order: storedOutdoorRun before
 * launch, then openRunCard, then share, which needs the preview already drawn. share runs the main
 * looper until a chooser intent has been started, unwraps its ACTION_SEND intent and decodes the
 * PNG from the file in the app cache directory that the FileProvider URI names.
 */
package com.obdero.fitnessapp.ui.share

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.RoutePoint
import com.obdero.fitnessapp.share.ShareCardExporter
import com.obdero.fitnessapp.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** A finished outdoor run with its route, as the tracking service leaves it. */
fun UserSession.storedOutdoorRun(): Long = runBlocking {
    // The run starts an hour ago and lasts 1800 seconds, so it ended half an hour before now.
    val start = System.currentTimeMillis() - 3_600_000
    val id = cardioRepository.saveCardioSession(
        CardioSession(date = start, type = "outdoor", durationSec = 1800, distanceMeters = 5000.0, steps = 6000, avgPace = 0.36, activityKind = "running"),
    )
    // Twenty points spaced 90 seconds apart put the last one at start plus 1,710,000 ms, inside
    // the 1800-second run. Latitude climbs from 51.5 to 51.538, and longitude cycles through five
    // values from -0.12 to -0.108.
    cardioRepository.saveRoutePoints(
        (0 until 20).map { RoutePoint(cardioSessionId = id, lat = 51.5 + it * 0.002, lng = -0.12 + (it % 5) * 0.003, timestamp = start + it * 90_000L) },
    )
    // The saved session's id is the block's result, and the route points above are keyed to the
    // same id.
    id
}

/** From History, the run's summary, then its Share button: the card's preview. */
fun ComposeTestRule.openRunCard() {
    waitForText("History")
    onNodeWithText("History").performClick()
    waitForText("Outdoor run")
    onNodeWithText("Outdoor run").performClick()
    waitUntil(30_000) { onAllNodesWithContentDescription("Share session").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("Share session").performClick()
    cardDrawn()
}

/**
 * Drawing the card at full size can take a while, so the preview's node is given up to 60 seconds
 * to appear.
 */
fun ComposeTestRule.cardDrawn() =
    waitUntil(60_000) { onAllNodesWithContentDescription("Share card preview").fetchSemanticsNodes().isNotEmpty() }

/** Taps Share and reads the PNG that the share sheet was handed (a full-size card takes a while to draw). */
fun ComposeTestRule.share(activity: Activity): Bitmap {
    onNodeWithText("Share").performScrollTo().performClick()
    // The lambda assigns this variable so the intent it finds is available once the wait ends.
    var chooser: Intent? = null
    waitUntil(60_000) {
        // The card is drawn off the main thread; the share sheet opens once the main looper runs on.
        shadowOf(Looper.getMainLooper()).idle()
        // generateSequence drains the shadow's queue of started activities until it returns null,
        // and any non-chooser intents are discarded on the way.
        chooser = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
        chooser != null
    }
    // The chooser wraps the real send intent, and the !! fails the test if either intent or the
    // extra is missing.
    val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("com.obdero.fitnessapp.fileprovider", uri.authority)
    // The file behind the FileProvider URI, read as a plain stream (Android's file descriptors need java.io opened to Robolectric).
    return File(File(app.cacheDir, ShareCardExporter.DIR), uri.lastPathSegment!!).inputStream().use { BitmapFactory.decodeStream(it) }
}
