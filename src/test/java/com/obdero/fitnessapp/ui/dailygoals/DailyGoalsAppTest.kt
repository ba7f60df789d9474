/*
 * Checks that picking yesterday in the daily goals calendar switches the screen to that day's
 * numbers. Steps are recorded for yesterday and today, and the screen opens on today and must show
 * today's count. Yesterday is then chosen in the date picker and applied. The screen must then
 * show the past-day title prefix, yesterday's step count and a way back to today.
 */
package com.obdero.fitnessapp.ui.dailygoals

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The daily goals screen shows a past day picked in the calendar. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DailyGoalsAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun theGoalsScreenShowsAPastDaysGoals() {
        val session = signedInWithProfile("Ada Lovelace <ada.pastday@example.com>")
        val today = LocalDate.now()
        val day = today.minusDays(1)
        runBlocking {
            // Each day gets a distinct count, 3,210 and 1,234, so the screen for each day can be
            // told apart by its text alone.
            session.steps(day, 3_210)
            session.steps(today, 1_234)
        }
        launch(FitNotifier.openApp(app).putExtra(MainActivity.EXTRA_DESTINATION, MainActivity.DESTINATION_DAILY_GOALS))
        compose.waitForText("Today's Goals")
        compose.waitForText("1,234")
        compose.onNodeWithContentDescription("Pick a day").performClick()
        compose.waitForText("Apply")
        // When today is the first of a month, yesterday lies in the previous month, so the
        // calendar is moved back one page before the day is looked for.
        if (day.month != today.month) compose.onNodeWithContentDescription("Change to previous month").performClick()
        // The day is matched by its date written with the full month name, day number and
        // four-digit year, as a substring, and only on a clickable node.
        compose.onNode(hasText(day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy")), substring = true) and hasClickAction()).performClick()
        compose.onNodeWithText("Apply").performClick()
        compose.waitForText("Goals · ")
        compose.waitForText("3,210")
        compose.onNodeWithText("Back to today").assertExists()
    }
}
