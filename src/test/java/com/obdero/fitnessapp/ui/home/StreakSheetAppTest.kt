/*
 * Writes three judged days and a streak record straight into the database, launches home, opens
 * the streak sheet from its pill and checks for one row per day. Each row is found by a content
 * description built from the day's weekday name and its judged state: COMPLETED maps to step goal
 * reached, SAVED to kept by a saver and MISSED to missed.
 */
package com.obdero.fitnessapp.ui.home

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.data.DailyStreak
import com.obdero.fitnessapp.data.StreakDayEntity
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The streak pill opens the sheet with the last days judged. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StreakSheetAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun theStreakSheetShowsTheLastDays() {
        val session = signedInWithProfile("Ada Lovelace <ada.streak@example.com>")
        val today = LocalDate.now()
        runBlocking {
            val dao = session.db.streakDayDao()
            dao.upsertStreakDay(StreakDayEntity(today.minusDays(1), "COMPLETED"))
            dao.upsertStreakDay(StreakDayEntity(today.minusDays(2), "SAVED"))
            dao.upsertStreakDay(StreakDayEntity(today.minusDays(3), "MISSED"))
            // lastEvaluatedDay is stored as yesterday's epoch day, the same day as the newest row
            // written above.
            session.db.dailyStreakDao().upsert(DailyStreak(base = 2, saversLeft = 2, lastEvaluatedDay = today.minusDays(1).toEpochDay()))
        }
        launch()
        // The pill is matched without its count, since the number it shows depends on how the app
        // combines base with the stored days.
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("-day streak, today", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("-day streak, today", substring = true).performClick()
        compose.waitForText("Best: ")
        // Weekday names come from the default locale: if today is a Monday, day(1) is Sunday and
        // day(3) is Friday.
        fun day(n: Long) = today.minusDays(n).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
        compose.onNodeWithContentDescription("${day(1)}, step goal reached").assertExists()
        compose.onNodeWithContentDescription("${day(2)}, kept by a saver").assertExists()
        compose.onNodeWithContentDescription("${day(3)}, missed").assertExists()
    }
}
