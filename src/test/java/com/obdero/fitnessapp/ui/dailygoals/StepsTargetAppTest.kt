/*
 * Checks that changing the step target, when goal snapshots already exist for yesterday and today,
 * stores the new value but leaves today's goal unchanged and shows the new value as pending for
 * tomorrow. The test opens daily goals, taps the 5,000-step card and types 8000 into the dialog
 * while stepping frames by hand. It checks the notice, saves, and waits for the DAO's steps goal
 * to read 8000. It then waits for the card to show the pending value, taps Undo, and waits for the
 * stored target to go back to 5000.
 */
package com.obdero.fitnessapp.ui.dailygoals

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.goal.GoalIds
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.notifications.FitNotifier
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** With yesterday's goals on record, a new step target waits for tomorrow, and Undo cancels it. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StepsTargetAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Frames stepped by hand: a text field in a dialog keeps Compose from idling under Robolectric. */
    private fun frames(n: Int) = repeat(n) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun aTargetChangedFromTomorrowLeavesTodaysGoal() {
        val session = signedInWithProfile("Ada Lovelace <ada.target@example.com>")
        runBlocking {
            // Today's goals are on record too, as a restored account's start records them.
            session.dailyGoalChecker.ensureSnapshot(LocalDate.now().minusDays(1))
            session.dailyGoalChecker.ensureSnapshot(LocalDate.now())
        }
        // Reads the stored steps goal afresh on every call; the !! throws, and so fails the test,
        // if no steps goal row exists.
        fun stepTarget() = runBlocking { session.db.dailyGoalDao().getGoal(GoalIds.STEPS)!!.targetValue }
        launch(FitNotifier.openApp(app).putExtra(MainActivity.EXTRA_DESTINATION, MainActivity.DESTINATION_DAILY_GOALS))
        compose.waitForText("Your Goals")
        compose.waitForText("5,000 steps")
        // Requiring both the text and a click action picks the card itself rather than any other
        // node that mentions 5,000 steps.
        val stepsCard = hasText("5,000 steps", substring = true) and hasClickAction()
        compose.onNode(hasScrollAction()).performScrollToNode(stepsCard)
        compose.onNode(stepsCard).performClick()
        // The clock is advanced only through frames until saving is done, because the dialog's
        // text field keeps Compose from idling by itself.
        compose.mainClock.autoAdvance = false
        frames(30)
        // Replacement clears the field's old value before writing; the dialog is expected to hold
        // the only node that accepts text.
        compose.onNode(hasSetTextAction()).performTextReplacement("8000")
        frames(10)
        // The notice must quote today's unchanged target of 5,000 even though the field already
        // holds 8000.
        compose.onNodeWithText("Changes apply from tomorrow. Today's goal stays 5,000 steps.").assertExists()
        compose.onNodeWithText("Save").performClick()
        frames(60)
        // The clock runs on its own again, so the waits below can let snackbars and flows move
        // forward.
        compose.mainClock.autoAdvance = true
        // The target is stored as a Double, hence the comparison with 8000.0.
        until("the new target stored") { stepTarget() == 8000.0 }
        // The card shows the change waiting for tomorrow once the snackbar saying so has gone.
        val pending = hasText("From tomorrow: 8,000 steps", substring = true)
        // The first condition needs the pending text on a clickable card; the second needs exactly
        // one node carrying it, so no other node repeats those words.
        compose.waitUntil(30_000) {
            compose.onAllNodes(pending and hasClickAction()).fetchSemanticsNodes().isNotEmpty() &&
                compose.onAllNodes(pending).fetchSemanticsNodes().size == 1
        }
        // The same card still shows today's 5,000 as the goal beside the pending 8,000.
        compose.onNode(pending and hasText("/ 5,000 steps", substring = true)).assertExists()
        // The card may sit under the bottom bar: Undo is tapped through its click action.
        compose.onNodeWithText("Undo").performSemanticsAction(SemanticsActions.OnClick)
        // Undo must put the earlier 5000 back in the stored goal.
        until("the pending change cancelled") { stepTarget() == 5000.0 }
    }
}
