/*
 * Seeds enough XP for level 10, collects the level rewards, opens the locker from the
 * celebration's button and picks a frame and a title. The stored XP progress is read after each
 * pick. The frame must still be bronze after gold is tapped, which shows that a locked frame
 * leaves the current choice in place.
 */
package com.obdero.fitnessapp.ui.locker

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.data.XpEvent
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import com.obdero.fitnessapp.until
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** From the level-up celebration to the locker; an owned frame and a title are kept, a locked frame refused. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LockerAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun anOwnedFrameAndATitleAreKeptAndALockedFrameIsRefused() {
        val session = signedInWithProfile("Ada Lovelace <ada.locker@example.com>")
        runBlocking {
            session.xpAwarder.backfillOnce() // no past activity: no intro owed
            // 4,500 XP: level 10, which collects the bronze (5) and silver (10) frames and the titles.
            session.db.xpDao().insert(XpEvent(type = "STREAK_DAY", sourceId = "test", amount = 4_500, localDate = LocalDate.now(), createdAt = 0L))
            // Rewards are collected before launch, so the locker opens with them already owned.
            session.levelRepository.collectRewards()
        }
        launch()
        compose.waitForText("See your Locker")
        compose.onNodeWithText("See your Locker").performClick()
        // The count of owned frames shows that the collection ran before launch.
        compose.waitForText("2 of 10 frames")

        compose.onNodeWithText("Bronze").performClick()
        compose.onNodeWithText("Gold").performClick() // level 15: locked
        // Polled because the change is written after the click; gold, tapped last, must not have
        // replaced bronze.
        until("the change stored") { runBlocking { session.db.xpDao().progress()!!.frame } == "BRONZE" }
        compose.onNodeWithText("Titles").performClick()
        // The titles tab lists the collected titles, and picking Beginner stores it as
        // progress.title.
        compose.onNodeWithText("Beginner").performClick()
        until("the change stored") { runBlocking { session.db.xpDao().progress()!!.title } == "Beginner" }

        val progress = runBlocking { session.db.xpDao().progress()!! }
        assertEquals("BRONZE", progress.frame)
        assertEquals("Beginner", progress.title)
    }
}
