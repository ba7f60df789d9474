/*
 * Checks the history feed. It stores a strength workout with one set and an indoor cardio session
 * today, plus an outdoor run on the tenth of last month, then opens the History tab. The feed must
 * show both month headers. The Strength filter must hide the cardio items. Tapping the workout
 * must lead to a screen without the bottom bar's Stats item.
 */
package com.obdero.fitnessapp.ui.history

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.data.WorkoutSession
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.noon
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The history feed by month, its type filter, and a tap that opens the session. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HistoryAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun historyListsSessionsByMonthFiltersAndOpensOne() {
        val session = signedInWithProfile("Ada Lovelace <ada.history@example.com>")
        val today = LocalDate.now()
        // Day 10 exists in every month, so withDayOfMonth never fails and the date always falls in
        // the previous calendar month.
        val lastMonth = today.minusMonths(1).withDayOfMonth(10)
        runBlocking {
            // insertSession returns the new session's id, which the set uses to attach itself to
            // the workout.
            val workout = session.db.workoutDao().insertSession(WorkoutSession(date = noon(today), durationSec = 1800))
            session.db.workoutDao().insertSet(ExerciseSet(sessionId = workout, exerciseName = "Squat", weight = 60.0, reps = 8, setNumber = 1))
            session.db.cardioDao().insertCardioSession(
                CardioSession(date = noon(today), type = "indoor", durationSec = 1200, distanceMeters = 0.0, steps = 1500, avgPace = 0.0),
            )
            session.db.cardioDao().insertCardioSession(
                CardioSession(date = noon(lastMonth), type = "outdoor", activityKind = "running", durationSec = 1500, distanceMeters = 5000.0, steps = 0, avgPace = 0.3),
            )
        }
        launch()
        compose.waitForText("History")
        compose.onNodeWithText("History").performClick()

        // Newest first: this month's workout and indoor session, then last month's run.
        compose.waitForText("Outdoor run")
        // Headers are matched through FitDates.monthYear, so the test follows that helper's
        // format.
        compose.onNodeWithText(FitDates.monthYear(noon(today))).assertExists()
        compose.onNodeWithText(FitDates.monthYear(noon(lastMonth))).assertExists()
        compose.onNodeWithText("Strength workout").assertExists()
        compose.onNodeWithText("Indoor cardio").assertExists()

        // Strength is the filter chip; the run's disappearance is awaited before the other checks
        // run.
        compose.onNodeWithText("Strength").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Outdoor run").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Indoor cardio").assertDoesNotExist()
        compose.onNodeWithText("Strength workout").assertExists()

        // The workout opens in the strength editor on session_detail, which has no bottom bar.
        compose.onNodeWithText("Strength workout").performClick()
        // Stats leaving the tree is taken as the sign that the bottom bar is gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Stats").fetchSemanticsNodes().isEmpty() }
    }
}
