/*
 * Walks the Stats screen from its empty state through the week's step change, the shared summary
 * with sharing on and then off, and the year view's month bar and its days, down to a day with
 * nothing recorded. The data is inserted after the screen is open, so the screen must pick up rows
 * stored while it is showing. Bars are matched by content descriptions built with FitDates and
 * tapped through their semantic click action. scrollToDetail brings the tapped bar's detail into
 * the lazy list's view.
 */
package com.obdero.fitnessapp.ui.stats

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.noon
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The week's steps and change, a month's detail and its days, the empty states, the shared summary. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StatsAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matching uses substring, and callers append a comma so the label must end there, which keeps
     * one date's label from matching a longer label that begins with it.
     */
    private fun tapBar(description: String) =
        compose.onNode(hasContentDescription(description, substring = true)).performSemanticsAction(SemanticsActions.OnClick)

    @Test fun statsShowTheWeekAMonthsDetailAndShareTheSummary() {
        val session = signedInWithProfile("Ada Lovelace <ada.stats@example.com>")
        val activity = launch().get()
        compose.waitForText("Stats")
        compose.onNodeWithText("Stats").performClick()
        // With no data yet, the screen must show its empty state before anything is inserted.
        compose.waitForText("No stats yet")

        // Today's steps against the same weekday last week, and two sessions on the 1st.
        val today = LocalDate.now()
        // Both sessions fall on the first day of the current month, which the year view's month
        // bar and the day list are later checked against.
        val first = today.withDayOfMonth(1)
        runBlocking {
            // 4000 steps today against 2000 on the same weekday last week gives (4000 - 2000) /
            // 2000, a rise of 100 percent.
            session.steps(today, 4000)
            session.steps(today.minusDays(7), 2000)
            session.db.cardioDao().insertCardioSession(
                CardioSession(date = noon(first), type = "outdoor", activityKind = "running", title = "Harbour loop", durationSec = 1200, distanceMeters = 3000.0, steps = 0, avgPace = 0.4),
            )
            session.db.cardioDao().insertCardioSession(
                CardioSession(date = noon(first) + 3_600_000, type = "indoor", title = "Treadmill intervals", durationSec = 2400, distanceMeters = 0.0, steps = 0, avgPace = 0.0),
            )
        }
        // The change label must show the 100 percent rise computed from the steps inserted above.
        compose.waitForText("\u2191 100%")
        compose.onNodeWithText("steps this week").assertExists()
        compose.onNodeWithText("vs same days last week").assertExists()

        // The summary goes to the share sheet with the week's totals; with sharing off, a note instead.
        compose.onNodeWithContentDescription("Share stats").performClick()
        // Each call drains the queue of started activities, so a later call only sees activities
        // started since the previous one.
        val started = { generateSequence { shadowOf(activity).nextStartedActivity }.filter { it.action == Intent.ACTION_CHOOSER }.toList() }
        // single requires exactly one chooser from the first share.
        val chooser = started().single()
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("this week") && text.contains("4,000 steps (up 100% vs same days last week)"))
        runBlocking { app.settingsRepository.setShareActivityData(false) }
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Share stats").performClick()
        compose.waitForText("Sharing is off")
        // The first started() call already drained the queue, so an empty list means the second
        // tap with sharing off started no chooser.
        assertTrue(started().isEmpty())

        // The year: this month's bar opens its detail, whose days list the sessions.
        compose.onNodeWithContentDescription("Period: Week").performClick()
        compose.onNodeWithText("Year").performClick()
        compose.waitForText("steps this year")
        // The month's bar is found by its month-and-year label followed by a comma.
        tapBar(FitDates.monthYear(noon(first)) + ",")
        scrollToDetail()
        compose.waitForText("View days")
        compose.onNodeWithText("View days").performClick()
        // The list is scrolled to index 3 before waiting for the days header, so that header is
        // composed.
        compose.onNode(hasScrollToKeyAction()).performScrollToIndex(3)
        compose.waitForText("in " + FitDates.monthYear(noon(first)))
        // Tapping the first day's bar opens that day's detail, which must list both sessions
        // inserted on the 1st.
        tapBar(FitDates.dayLong(noon(first)) + ",")
        scrollToDetail()
        compose.waitForText("Harbour loop")
        compose.waitForText("Treadmill intervals")

        // A day with nothing recorded shows its empty state.
        val empty = (2..28).map { first.withDayOfMonth(it) }.first { it != today && it != today.minusDays(7) }
        compose.onNode(hasScrollToKeyAction()).performScrollToIndex(3)
        tapBar(FitDates.dayLong(noon(empty)) + ",")
        scrollToDetail()
        compose.waitForText("No activity")
    }

    /** Scrolls to the tapped bar's detail once the screen has it. */
    private fun scrollToDetail() = compose.waitUntil(10_000) {
        // performScrollToKey throws while no item has that key, so runCatching turns each attempt
        // into a poll until the detail is composed.
        runCatching { compose.onNode(hasScrollToKeyAction()).performScrollToKey("detail") }.isSuccess
    }
}
