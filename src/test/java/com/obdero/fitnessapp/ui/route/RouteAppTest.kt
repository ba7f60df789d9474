/*
 * Stores 250 XP for a signed-in profile, launches the app, follows the level-up prompt to the
 * route screen and checks the level progress it shows. The XP event goes straight into the DAO
 * after the backfill has run, so the route has to read the level from stored XP.
 */
package com.obdero.fitnessapp.ui.route

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.data.XpEvent
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The level-up celebration opens the route, which shows the level of the stored XP. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RouteAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun theRouteShowsTheLevelOfTheStoredXp() {
        val session = signedInWithProfile("Ada Lovelace <ada.route@example.com>")
        runBlocking {
            // The backfill runs before the insert so that, when it runs, the profile still has no
            // activity at all.
            session.xpAwarder.backfillOnce() // no past activity: no intro owed
            // 250 XP: level 2 (100 XP), 150 of the 200 XP to level 3; no reward at level 2.
            session.db.xpDao().insert(XpEvent(type = "STREAK_DAY", sourceId = "test", amount = 250, localDate = LocalDate.now(), createdAt = 0L))
        }
        launch()
        // The prompt is awaited first because onNodeWithText can only click a node that already
        // exists.
        compose.waitForText("Open your Route")
        compose.onNodeWithText("Open your Route").performClick()
        compose.waitForText("Your route")
        compose.waitForText("150 / 200 XP to level 3")
        // The running total is shown next to the progress line, and it is the whole stored amount.
        compose.onNodeWithText("250 XP").assertExists()
    }
}
