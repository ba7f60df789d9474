package com.obdero.fitnessapp.ui.dailygoals

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodes
import androidx.compose.ui.test.hasScrollAction
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** D5-D7: the daily goals screens, opened as the daily goals notification opens them. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DailyGoalsAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun openDailyGoals() = launch(
        Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, MainActivity.DESTINATION_DAILY_GOALS),
    )

    /** Frames stepped by hand: a text field in a dialog keeps Compose from ever idling under Robolectric. */
    private fun frames(n: Int = 30) = repeat(n) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun showsAPastDaysGoals() {
        val session = signedInWithProfile("Ada Lovelace <ada.pastgoals@example.com>")
        val yesterday = LocalDate.now().minusDays(1)
        runBlocking { session.steps(yesterday, 7321) }
        openDailyGoals()
        compose.waitForText("Today's Goals")

        compose.onNodeWithContentDescription("Pick a day").performClick()
        compose.waitForText("Apply")
        if (yesterday.month != LocalDate.now().month) compose.onNodeWithContentDescription("Change to previous month").performClick()
        compose.onNode(hasText(yesterday.dayOfMonth.toString()) and hasClickAction()).performClick()
        compose.onNodeWithText("Apply").performClick()
        compose.waitForText("Goals · ")
        compose.waitForText("7,321")
        compose.onNodeWithText("Back to today").performClick()
        compose.waitForText("Today's Goals")
    }

    @Test fun aTargetChangedFromTomorrowLeavesTodaysGoal() {
        val session = signedInWithProfile("Ada Lovelace <ada.tomorrow@example.com>")
        // Used yesterday: today's goals are already fixed, so edits start tomorrow.
        runBlocking { session.dailyGoalChecker.ensureSnapshot(LocalDate.now().minusDays(1)) }
        val steps = runBlocking { session.db.dailyGoalDao().getFixedGoals().single { it.type == "steps" } }
        openDailyGoals()
        compose.waitForText("Your Goals")

        compose.mainClock.autoAdvance = false
        compose.onAllNodes(hasText("Edit today") and hasClickAction()).onFirst().performClick()
        frames()
        compose.onNode(hasSetTextAction()).performTextReplacement("12000")
        frames()
        compose.onNodeWithText("Changes apply from tomorrow", substring = true).assertExists()
        compose.onNodeWithText("Save").performClick()
        frames(60)
        compose.mainClock.autoAdvance = true
        compose.waitForText("From tomorrow")

        val today = runBlocking { session.goalRepository.observeGoalsForDay(GoalDateUtils.startOfDay()).first() }
        assertEquals(steps.targetValue, today.single { it.id == steps.id }.targetValue, 0.0)
        assertEquals(12000.0, runBlocking { session.db.dailyGoalDao().getGoal(steps.id)!!.targetValue }, 0.0)
    }

    @Test fun aChecklistGoalIsAddedAndTicked() {
        val session = signedInWithProfile("Ada Lovelace <ada.checklist@example.com>")
        openDailyGoals()
        compose.waitForText("Your Goals")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("View custom goals"))
        compose.onNodeWithText("View custom goals").performClick()
        compose.waitForText("Add a custom goal")

        compose.mainClock.autoAdvance = false
        compose.onNodeWithContentDescription("Add a custom goal").performClick()
        frames()
        compose.onNodeWithText("Checklist item").performClick()
        frames()
        compose.onNode(hasText("Title") and hasSetTextAction()).performTextReplacement("")
        frames()
        compose.onNodeWithText("Add goal").assertIsNotEnabled() // an empty title is refused
        compose.onNode(hasText("Title") and hasSetTextAction()).performTextInput("Stretch")
        frames()
        compose.onNodeWithText("Add goal").performClick()
        frames(60)
        compose.mainClock.autoAdvance = true
        compose.waitForText("Tap to mark done")

        compose.onNodeWithText("Stretch").performClick()
        compose.waitForText("Done today")
        val goal = runBlocking { session.db.dailyGoalDao().observeAllGoals().first().single { it.title == "Stretch" } }
        until("ticked today") {
            runBlocking { session.db.dailyGoalDao().observeCompletionsForDate(GoalDateUtils.startOfDay()).first() }.any { it.goalId == goal.id }
        }
    }
}
