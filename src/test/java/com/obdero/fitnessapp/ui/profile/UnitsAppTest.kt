/*
 * Switches the units setting to imperial, goes back to the profile, and checks two screens show
 * imperial values. The profile's distance tile must show zero distance and the details form's
 * weight field must show the stored 60 kg in pounds. Expected texts come from the app's Units
 * formatters, so the checks follow its own conversion and formatting.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units
import com.obdero.fitnessapp.waitForText
import com.obdero.fitnessapp.until
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Imperial, chosen on the profile's units screen, shows miles and pounds. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class UnitsAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Scrolls the profile's list to [text] once it is there. */
    private fun scrollTo(text: String) =
        compose.waitUntil(60_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * Scrolls to the tile and taps it. The retry in scrollTo covers a list that is still loading.
     */
    private fun openTile(tile: String) {
        scrollTo(tile)
        compose.onNodeWithText(tile).performClick()
    }

    @Test fun imperialShowsMilesAndPounds() {
        signedInWithProfile("Ada Lovelace <ada.units@example.com>")
        launch()
        compose.waitForText("Home", 90_000)
        compose.onNodeWithText("Profile").performClick()
        openTile("Units & accessibility")
        compose.onNodeWithText("Imperial").performClick()
        // The tap only asks for the change, so the stored setting is polled before leaving the
        // screen.
        until("the change stored") { runBlocking { app.settingsRepository.current() }.unitSystem == UnitSystem.IMPERIAL }
        compose.onNodeWithContentDescription("Back").performClick()
        // The profile's distance tile, then its details' weight (60 kg stored), in imperial units.
        scrollTo(Units.distance(0.0, UnitSystem.IMPERIAL))
        openTile("Profile details")
        compose.waitForText("Stride length")
        // The field labelled "lb" must contain Units.weightValue for 60 kg in imperial, as
        // formatted by the app.
        compose.onNode(hasText("lb") and hasSetTextAction()).assertTextContains(Units.weightValue(60.0, UnitSystem.IMPERIAL))
    }
}
