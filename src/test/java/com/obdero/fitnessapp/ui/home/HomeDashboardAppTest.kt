/*
 * Seeds today's steps and one water log before launch, then waits for the home dashboard to show
 * them: the greeting, the steps line with both numbers grouped, the goals section and the water
 * line. scrollTo retries a scroll inside waitUntil, since a target below the fold may not be
 * composed when the screen first settles.
 */
package com.obdero.fitnessapp.ui.home

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToNode
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The home dashboard shows today's stored steps, water and goals. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeDashboardAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun scrollTo(text: String) = compose.waitUntil(30_000) {
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true) or hasContentDescription(text, substring = true)) }.isSuccess
    }

    @Test fun homeShowsTodaysStoredStepsWaterAndGoals() {
        val session = signedInWithProfile("Ada Lovelace <ada.home@example.com>")
        runBlocking {
            session.steps(LocalDate.now(), 4_321)
            session.hydrationRepository.logWater(500)
        }
        launch()
        compose.waitForText("Hi, Ada")
        // 4,321 stored steps against a 5,000 goal, both formatted with thousands separators.
        compose.waitForText("4,321 / 5,000 steps")
        scrollTo("Today's goals")
        // Only the prefix is matched, so the water goal's value does not matter here.
        scrollTo("500 / ")
    }
}
