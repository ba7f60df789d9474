/*
 * Runs the whole app as an updated install. It checks that the "What's new" note shows on the
 * first launch, closes with "Got it", and does not come back when a new activity is launched. The
 * UpdatedInstall shadow supplies the update by reporting the package as updated one day
 * (86,400,000 ms) after it was first installed.
 */
package com.obdero.fitnessapp.whatsnew

import android.app.ApplicationPackageManager
import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/** Android's part for an update: the installed package was updated after it was first installed. */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class UpdatedInstall : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo? =
        super.getPackageInfo(packageName, flags)?.apply { lastUpdateTime = firstInstallTime + 86_400_000L }
}

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [UpdatedInstall::class])
class WhatsNewAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun whatsNewShowsOnceAfterAnUpdate() {
        signedInWithProfile("Ada Lovelace <ada.whatsnew@example.com>")
        val first = launch()
        compose.waitForText("What's new in 1.2")
        compose.onNodeWithText("Got it").performClick()
        // Waits up to 10 s until no node shows the title, which confirms the tap closed the note.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("What's new in 1.2").fetchSemanticsNodes().isEmpty() }
        // The first activity is torn down completely, so the second check runs in a new activity
        // rather than the one that showed the note.
        first.pause().stop().destroy()

        launch()
        compose.waitForText("Home")
        compose.onNodeWithText("What's new in 1.2").assertDoesNotExist()
    }
}
