package com.obdero.fitnessapp.ui.share

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.ProgressState
import com.obdero.fitnessapp.data.RoutePoint
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.ui.navigation.Routes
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
import org.robolectric.annotation.GraphicsMode

/** K1-K3: share cards drawn, shared through the share sheet and saved to the gallery. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShareCardAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Opens the card's route as the screens that lead to it do (their own issues' screens). */
    private fun openCard(kind: ShareKind, id: Long = 0L): MainActivity {
        val uri = Uri.parse("android-app://androidx.navigation/" + Routes.shareCard(kind, id))
        val activity = launch(Intent(Intent.ACTION_VIEW, uri)).get()
        cardDrawn()
        return activity
    }

    private fun cardDrawn() = compose.waitUntil(30_000) {
        compose.onAllNodesWithContentDescription("Share card preview").fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps Share and reads the PNG that the share sheet was handed. */
    private fun share(activity: MainActivity): Bitmap {
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Share").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Share").performScrollTo().performClick()
        var chooser: Intent? = null
        compose.waitUntil(30_000) { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.obdero.fitnessapp.fileprovider", uri.authority)
        return app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
    }

    private fun storedOutdoorRun(account: String): Long {
        val session = signedInWithProfile(account)
        return runBlocking {
            val start = System.currentTimeMillis() - 3_600_000
            val id = session.cardioRepository.saveCardioSession(
                CardioSession(date = start, type = "outdoor", durationSec = 1800, distanceMeters = 5000.0, steps = 6000, avgPace = 6.0, activityKind = "running"),
            )
            session.cardioRepository.saveRoutePoints(
                (0 until 20).map { RoutePoint(cardioSessionId = id, lat = 51.5 + it * 0.002, lng = -0.12 + (it % 5) * 0.003, timestamp = start + it * 90_000L) },
            )
            id
        }
    }

    @Test fun aStoredOutdoorSessionIsSharedAsAPngAndSavedToTheGallery() {
        val activity = openCard(ShareKind.SESSION, storedOutdoorRun("Ada Lovelace <ada.share.k1@example.com>"))

        val png = share(activity)
        assertEquals(1080, png.width)
        assertEquals(1920, png.height)

        compose.onNodeWithText("Save to gallery").performScrollTo().performClick()
        compose.waitForText("Saved to Pictures/TheODU")
        val saved = shadowOf(app.contentResolver).insertStatements.single { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        assertEquals("Pictures/TheODU", saved.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertEquals("image/png", saved.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test fun anotherThemeAndStyleGiveAnotherCard() {
        val id = storedOutdoorRun("Ada Lovelace <ada.share.k2@example.com>")
        val activity = openCard(ShareKind.SESSION, id)
        val midnight = share(activity)

        compose.onNodeWithContentDescription("Sunset").performScrollTo().performClick()
        val sunset = share(activity)
        assertFalse(sunset.sameAs(midnight))

        // Bold is locked below level 10: it says so and the card stays as it was.
        compose.onNodeWithText("Bold").performScrollTo().performClick()
        compose.waitForText("Bold unlocks at level 10")
        assertTrue(share(activity).sameAs(sunset))

        runBlocking { app.session.db.xpDao().upsertProgress(ProgressState(highestLevel = 10, lastCelebratedLevel = 10)) }
        compose.onNodeWithText("Bold").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bold") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        assertFalse(share(activity).sameAs(sunset))
    }

    @Test fun anAchievementCardAndTodaysCardAreDrawn() {
        val session = signedInWithProfile("Ada Lovelace <ada.share.k3@example.com>")
        val achievement = runBlocking {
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
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Share achievement").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Share achievement").performClick()
        cardDrawn()
        compose.onNodeWithText("Anime").assertExists()
        val card = share(controller.get())
        assertEquals(1080 to 1920, card.width to card.height)
        controller.pause().stop().destroy()

        val today = share(openCard(ShareKind.TODAY))
        assertEquals(1080 to 1920, today.width to today.height)
    }
}
