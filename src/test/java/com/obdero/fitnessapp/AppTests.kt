package com.obdero.fitnessapp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.data.UserProfile
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The app that the manifest names, as Robolectric (with [AppRunner]) created it. */
val app: FitnessApplication get() = ApplicationProvider.getApplicationContext()

/** Opens MainActivity as the launcher (or a notification's [intent]) does. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** Waits until some node shows [text]. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 30_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * A returning account, as it is on a phone where it has been used: signed in with Google, its
 * data restored, a profile set up.
 */
fun signedInWithProfile(account: String, name: String = "Ada Lovelace"): UserSession = runBlocking {
    app.authRepository.signInWithGoogleIdToken(account)
    val session = app.session
    session.sync.markNothingToRestore()
    session.db.userProfileDao().upsert(UserProfile(fullName = name, username = "ada", heightCm = 170.0, weightKg = 60.0))
    session
}

/** Draws the activity's window into a PNG. */
fun screenshot(activity: MainActivity, file: File) {
    val root = activity.window.decorView
    val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(shot))
    file.parentFile?.mkdirs()
    file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
