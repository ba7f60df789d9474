/*
 * Drives the app from a signed-in start to the profile's appearance screen, picks dark mode, then
 * drags the first home card's handle downward. Taps go through the Compose test rule, and the
 * results are read back from app.settingsRepository with blocking calls. Those reads are polled
 * with until because the writes land after the tap returns. Order matters: the first card is read
 * from the stored layout before the drag, so the last check can compare against it.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.HomeCard
import com.obdero.fitnessapp.data.ThemeMode
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Dark mode and a home card dragged down, chosen on the appearance screen, are kept. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppearanceAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Retries for up to 60 seconds because performScrollToNode throws while the scrollable list or
     * the target node is missing. It matches text or content description because drag handles are
     * found only by their description.
     */
    private fun scrollTo(text: String) = compose.waitUntil(60_000) {
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text) or hasContentDescription(text)) }.isSuccess
    }

    /**
     * Blocks the test thread on the repository's current settings, so each poll inside until reads
     * a fresh value.
     */
    private fun settings() = runBlocking { app.settingsRepository.current() }

    @Test fun darkModeAndAReorderedHomeLayoutAreKept() {
        signedInWithProfile("Ada Lovelace <ada.appearance@example.com>")
        launch()
        compose.waitForText("Home", 90_000)
        compose.onNodeWithText("Profile").performClick()
        scrollTo("Appearance")
        compose.onNodeWithText("Appearance").performClick()
        compose.waitForText("Dark")
        compose.onNodeWithText("Dark").performClick()
        // The click only asks for the change, so the test waits for the stored theme instead of
        // asserting at once.
        until("dark stored") { settings().themeMode == ThemeMode.DARK }
        // order.first() throws on an empty layout, so the test relies on at least one home card
        // existing.
        val first = settings().homeLayout.order.first()
        scrollTo("Drag to reorder ${first.label}")
        // Swipes from the handle's centre 300 px down over 600 ms. Any move counts, since the
        // check only needs a different card to come first.
        compose.onNode(hasContentDescription("Drag to reorder ${first.label}")).performTouchInput { swipe(center, center.copy(y = center.y + 300f), 600) }
        until("the order stored") { settings().homeLayout.order.first() != first }
    }
}
