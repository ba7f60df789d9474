/*
 * Writes a 40×30 red PNG into the cache and shares it through the app's FileProvider. It then
 * drives the photo flow: the add-photo button, "Choose photo", a faked gallery result carrying
 * that URI, the crop dialog's "Use photo", and finally "Remove photo". The profile's stored
 * photoJpeg is polled after the crop to be non-null and after removal to be null. Native graphics
 * mode makes Bitmap encoding and decoding run for real under Robolectric.
 */
package com.obdero.fitnessapp.ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A photo picked from the gallery is cropped and stored, then removed. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilePhotoAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aPickedPhotoIsStoredThenRemoved() {
        val session = signedInWithProfile("Ada Lovelace <ada.photo@example.com>")
        // The file must sit in a path the app's FileProvider shares, or getUriForFile throws.
        // mkdirs creates the camera folder first.
        val photo = File(app.cacheDir, "camera/picked.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val picked = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", photo)
        // A local helper that blocks on the repository. The !! throws if the profile is missing.
        fun storedPhoto() = runBlocking { session.userProfileRepository.getProfile()!!.photoJpeg }

        val activity = launch().get()
        compose.waitForText("Home", 90_000)
        compose.onNodeWithText("Profile").performClick()
        compose.waitUntil(60_000) { runCatching { compose.onNodeWithContentDescription("Add a profile photo").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("Add a profile photo").performClick()
        compose.waitForText("Choose photo")
        compose.onNodeWithText("Choose photo").performClick()
        // Lets the click launch the picker, so the shadow below has a started activity to return.
        compose.waitForIdle()
        // The gallery answers the picker's request with the photo.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Replays the picker's own request intent with RESULT_OK and the photo's URI as data, as a
        // gallery would return it.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        until("the crop dialog") { compose.onAllNodesWithText("Use photo").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Use photo").performClick()
        until("the photo stored") { storedPhoto() != null }

        // Once the photo is stored, the button is found by the "Profile photo" description, and
        // tapping it offers removal.
        compose.waitUntil(30_000) { runCatching { compose.onNodeWithContentDescription("Profile photo").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("Profile photo").performClick()
        compose.waitForText("Remove photo")
        compose.onNodeWithText("Remove photo").performClick()
        until("the photo removed") { storedPhoto() == null }
    }
}
