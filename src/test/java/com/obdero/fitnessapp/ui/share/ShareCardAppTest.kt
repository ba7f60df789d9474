/*
 * Stores an outdoor run with its route, opens the run's card from History and shares it, checking
 * the decoded PNG's size. It then saves the card to the gallery and inspects the row written
 * through the content resolver, which Robolectric's shadow records as insert statements.
 */
package com.obdero.fitnessapp.ui.share

import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A session's card drawn to a PNG, shared through the share sheet and saved to the gallery. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShareCardAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aStoredOutdoorSessionIsSharedAsAPngAndSavedToTheGallery() {
        signedInWithProfile("Ada Lovelace <ada.share.k1@example.com>").storedOutdoorRun()
        val activity = launch().get()
        compose.openRunCard()

        val png = compose.share(activity)
        // The card is 1080 by 1920 even though the test screen is 360dp by 640dp at xhdpi, so its
        // size does not follow the screen.
        assertEquals(1080 to 1920, png.width to png.height)

        // Saving inserts the PNG into MediaStore's Pictures/TheODU.
        compose.onNodeWithText("Save to gallery").performScrollTo().performClick()
        // The save finishes after the click returns, so the insert is polled until one targets the
        // external images collection.
        until("saved to the gallery") { shadowOf(app.contentResolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI } }
        // single fails if more than one insert went to that collection.
        val saved = shadowOf(app.contentResolver).insertStatements.single { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        assertEquals("Pictures/TheODU", saved.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // The relative path and MIME type are read from the ContentValues that the app passed to
        // the insert.
        assertEquals("image/png", saved.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }
}
