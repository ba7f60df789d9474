/*
 * Awards XP while the activity is running and waits for the level-up celebration. It then checks
 * that closing the celebration stores level 2 as celebrated and that a relaunch does not show it
 * again.
 */
package com.obdero.fitnessapp.ui.levels

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A level crossed while the app is open is celebrated in the app, once. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LevelUpAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aLevelCrossedInTheAppIsCelebratedOnce() {
        val session = signedInWithProfile("Ada Lovelace <ada.levelup@example.com>")
        runBlocking { session.xpAwarder.backfillOnce() } // no past activity: no intro owed
        val first = launch()
        compose.waitForText("Home")

        // Two streak days (70 XP each) take the account past level 2's 100 XP.
        runBlocking {
            // The award is made with home already on screen, so the celebration is raised by a
            // change that happens while the app runs.
            session.xpAwarder.onStreakDay(LocalDate.now().minusDays(1), 9)
            session.xpAwarder.onStreakDay(LocalDate.now().minusDays(2), 8)
        }
        compose.waitForText("LEVEL 2")
        compose.onNodeWithText("Close").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("LEVEL 2").fetchSemanticsNodes().isEmpty() }
        // lastCelebratedLevel is what keeps the celebration from coming back after the relaunch.
        assertEquals(2, runBlocking { session.db.xpDao().progress()!!.lastCelebratedLevel })
        // The second launch starts after this activity is destroyed, so anything it shows comes
        // from stored state.
        first.pause().stop().destroy()

        launch()
        compose.waitForText("Home")
        compose.onNodeWithText("LEVEL 2").assertDoesNotExist()
    }
}
