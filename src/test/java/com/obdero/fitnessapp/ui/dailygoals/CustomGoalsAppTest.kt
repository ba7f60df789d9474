/*
 * Drives the custom goals screen end to end. The app opens straight on daily goals and goes to the
 * custom goals list, where a checklist goal is added through its dialog: first with a blank title,
 * to see the add button stay disabled, then with a real one. Once the dialog with its text field
 * is up, the Compose clock is stopped and frames are advanced by hand through frames. The test
 * then reads the stored goal from the DAO, taps its row, and waits for today's completion record
 * and the row's done state.
 */
package com.obdero.fitnessapp.ui.dailygoals

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A checklist goal is refused without a name, added with one, and ticked for today. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CustomGoalsAppTest {
    /**
     * The empty rule builds no activity of its own; it attaches to whatever activity launch
     * starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Frames stepped by hand: a text field in a dialog keeps Compose from idling under Robolectric. */
    private fun frames(n: Int) = repeat(n) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /**
     * Fetches the nodes instead of asserting on them, so it returns false rather than throwing and
     * can be polled inside until; the text is matched as a substring.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun aChecklistGoalIsAddedAndTicked() {
        val session = signedInWithProfile("Ada Lovelace <ada.custom@example.com>")
        val goals = session.db.dailyGoalDao()
        launch(FitNotifier.openApp(app).putExtra(MainActivity.EXTRA_DESTINATION, MainActivity.DESTINATION_DAILY_GOALS))
        compose.waitForText("Your Goals")
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("View custom goals"))
        compose.onNodeWithText("View custom goals").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("No custom goals yet")
        // From here the clock moves only when frames advances it, so each frames(30) gives the
        // dialog thirty frames to settle after an action.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("Add a custom goal").performSemanticsAction(SemanticsActions.OnClick)
        frames(30)
        val title = compose.onNode(hasSetTextAction() and hasText("Title"))
        // Two spaces rather than an empty field: a title made only of whitespace must still leave
        // Add goal disabled.
        title.performTextReplacement("  ")
        frames(30)
        compose.onNodeWithText("Checklist item").performSemanticsAction(SemanticsActions.OnClick)
        frames(30)
        compose.onNodeWithText("Add goal").assertIsNotEnabled()
        title.performTextReplacement("Stretch")
        frames(30)
        compose.onNodeWithText("Add goal").assertIsEnabled().performSemanticsAction(SemanticsActions.OnClick)
        // Each poll steps one frame, since the stopped clock no longer advances on its own.
        until("the goal is listed") { frames(1); shows("Tap to mark done") }
        // The goal's id comes from the first emission of the DAO's goal stream, matched by title,
        // so the completion check below can be tied to this goal.
        val goal = runBlocking { goals.observeAllGoals().first().first { it.title == "Stretch" } }
        compose.onNodeWithText("Stretch").performSemanticsAction(SemanticsActions.OnClick)
        until("today's completion is saved") {
            // Completions are looked up for the start of today as GoalDateUtils computes it; the
            // wait ends once one of them carries this goal's id.
            runBlocking { goals.observeCompletionsForDate(GoalDateUtils.startOfDay()).first() }.any { it.goalId == goal.id }
        }
        // Both texts must show together: the row's done label and the count of one goal done out
        // of one.
        until("the row shows it done") { frames(1); shows("Done today") && shows("1 of 1") }
    }
}
