/*
 * Saves a bench press workout from an hour ago, opens it from History in the editor, changes its
 * reps and saves, then opens it again and deletes it. While the reps field is focused, the main
 * clock is stepped by hand. Every change is confirmed against the stored workouts through until
 * polls, not from the screen alone.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A saved workout opens from history in the editor on session_detail, is changed and saved, then deleted. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SessionDetailAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun openFromHistory() {
        compose.waitForText("Strength workout")
        compose.onNodeWithText("Strength workout").performClick()
        compose.waitForText("Barbell bench press")
    }

    @Test fun aSavedWorkoutIsOpenedEditedSavedAndDeleted() {
        val session = signedInWithProfile("Ada Lovelace <ada.detail@example.com>")
        // One set of 40 kg for 8 reps is the only stored set, so a single reps field is later
        // edited.
        val bench = ExerciseSet(sessionId = 0, exerciseName = "Barbell bench press", weight = 40.0, reps = 8, setNumber = 1, exerciseId = "barbell_bench_press")
        runBlocking { session.repository.createSession(System.currentTimeMillis() - 3_600_000, "", listOf(bench)) }
        launch()
        compose.waitForText("Home")
        compose.onNodeWithText("History").performClick()
        openFromHistory()

        // A focused text field never lets Compose idle: frames stepped by hand until the editor closes.
        compose.mainClock.autoAdvance = false
        // The reps go from 8 to 10, and the poll below waits for that value to be stored.
        compose.onNodeWithContentDescription("Set 1 reps").performTextReplacement("10")
        compose.frames(5)
        compose.onNodeWithContentDescription("Save workout").performClick()
        // Each poll steps one frame and passes only when the single stored workout's reps are
        // exactly [10].
        until("the workout updated") { compose.frames(1); workouts(session).single().sets.map { it.reps } == listOf(10) }
        // Thirty more frames let the editor close before the clock is set back to advancing by
        // itself.
        compose.frames(30)
        compose.mainClock.autoAdvance = true
        // Back on History, which the editor was opened from.
        compose.waitForText("Workout updated")
        // The snackbar goes before the editor opens again (it would cover the delete link).
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Workout updated").fetchSemanticsNodes().isEmpty() }
        openFromHistory()
        compose.scrollTo("Delete workout")
        compose.onNodeWithText("Delete workout").performClick()
        // This Delete confirms the dialog that Delete workout opened.
        compose.onNodeWithText("Delete").performClick()
        // The workout counts as deleted only when the stored list is empty.
        until("the workout deleted") { workouts(session).isEmpty() }
    }
}
