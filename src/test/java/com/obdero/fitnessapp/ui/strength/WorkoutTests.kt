/*
 * Shared Compose helpers for the strength-workout UI tests. They launch the app, go to the log
 * screen, scroll, open the exercise picker, and read saved workouts back from the session's
 * database. After startStrengthWorkoutAndOpenPicker turns the clock's auto-advance off, callers
 * must move time with frames or scrollToEndByHand, since the picker keeps Compose from going idle.
 */
package com.obdero.fitnessapp.ui.strength

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Frames stepped by hand: the picker's search field keeps Compose from ever idling under Robolectric. */
fun ComposeTestRule.frames(n: Int) = repeat(n) { mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

/** Starts the app and opens the log screen from the bottom bar. */
fun ComposeTestRule.startOnLog() {
    launch()
    waitForText("Home")
    onNodeWithText("Log").performClick()
    waitForText("Log a session")
}

fun ComposeTestRule.scrollTo(text: String) =
    onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

/** Scrolls the screen's list to its end, frames stepped by hand (scrollTo never ends while a text field has focus). */
fun ComposeTestRule.scrollToEndByHand() {
    // One 5,000 px ScrollBy on the first scrollable node stands in for reaching the end, and the
    // 60 frames that follow let the list lay out.
    onAllNodes(hasScrollToNodeAction()).onFirst().performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 5_000f) }
    frames(60)
}

/** From the log screen: a new strength workout with the add-exercise picker open, frames stepped by hand. */
fun ComposeTestRule.startStrengthWorkoutAndOpenPicker() {
    startOnLog()
    scrollTo("Strength workout")
    onNodeWithText("Strength workout").performClick()
    waitForText("Add exercise")
    // From here the clock moves only when a test calls frames, because the picker opened next
    // would keep Compose busy forever.
    mainClock.autoAdvance = false
    onNodeWithText("Add exercise").performClick()
    frames(30)
}

/**
 * Blocks the test thread for the Flow's first emission only, which is the workouts as stored at
 * that moment.
 */
fun workouts(session: UserSession) = runBlocking { session.db.workoutDao().observeSessionsWithSets().first() }
