/*
 * Launches the activity with the intent a reminder notification opens, carrying an extra that
 * names the log screen, and checks that the app starts on Log instead of Home.
 */
package com.obdero.fitnessapp.ui.navigation

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeepLinkAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aNotificationsDeepLinkOpensItsScreen() {
        signedInWithProfile("Ada Lovelace <ada.link@example.com>")
        // The intent a workout reminder's notification opens.
        launch(FitNotifier.openApp(app).putExtra(MainActivity.EXTRA_DESTINATION, MainActivity.DESTINATION_LOG))
        // The log heading shows the extra was read at start-up, and the selected Log tab shows the
        // bottom bar agrees.
        compose.waitForText("Log a session")
        compose.onNodeWithText("Log").assertIsSelected()
    }
}
