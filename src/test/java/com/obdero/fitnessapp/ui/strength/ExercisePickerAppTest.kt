/*
 * Opens the exercise picker in a new strength workout and filters it to Legs, checking the list
 * changes. It then types an unknown name, creates it as a custom exercise, and checks that the
 * exercise is stored and added to the workout. Frames are stepped with frames, each until poll
 * advances one frame, and stored exercises are read through customNames.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The exercise picker filters by muscle and creates a custom exercise inline. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ExercisePickerAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun thePickerFiltersByMuscleAndCreatesACustomExercise() {
        val session = signedInWithProfile("Ada Lovelace <ada.picker@example.com>")
        compose.startStrengthWorkoutAndOpenPicker()
        compose.onNodeWithText("Barbell bench press").assertExists()
        // The Legs filter is clicked through its semantic action instead of a touch gesture.
        compose.onNodeWithText("Legs").performSemanticsAction(SemanticsActions.OnClick)
        // Five frames let the filtered list recompose before it is checked.
        compose.frames(5)
        compose.onNodeWithText("Back squat").assertExists()
        compose.onNodeWithText("Barbell bench press").assertDoesNotExist()

        // Requiring a set-text action selects the editable search field, not a label with the same
        // text.
        compose.onNode(hasText("Search exercises") and hasSetTextAction()).performTextInput("Zercher hold")
        compose.frames(5)
        compose.onNodeWithText("Create \"Zercher hold\"", substring = true).performClick()
        // Each poll steps one frame so the dialog can open while the check waits for its Save
        // button.
        until("the new exercise's dialog") { compose.frames(1); compose.onAllNodesWithText("Save").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Save").performClick()
        until("the custom exercise stored") { compose.frames(1); customNames(session).isNotEmpty() }
        // Exactly one custom exercise must exist, and it carries the typed name.
        assertEquals(listOf("Zercher hold"), customNames(session))
        // It is pulled straight into the workout.
        until("the exercise in the workout") { compose.frames(1); compose.onAllNodesWithContentDescription("Zercher hold options").fetchSemanticsNodes().isNotEmpty() }
    }
}

/**
 * Reads the first list that observeAll emits and keeps only the names.
 */
private fun customNames(session: UserSession) = runBlocking { session.db.customExerciseDao().observeAll().first() }.map { it.name }
