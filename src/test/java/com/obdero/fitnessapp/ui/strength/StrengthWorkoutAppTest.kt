/*
 * Starts a strength workout, picks bench press and then, under Legs, back squat, and adds both to
 * the editor. The test fills in weights and reps, adds a second set to the first card, and saves.
 * The stored sets are then compared in id order with the expected exercise, weight and reps.
 * Frames are stepped by hand until the save lands, and then the clock is set back to advancing by
 * itself so the confirmation can be awaited.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A strength workout is logged in the editor and stored with its sets. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StrengthWorkoutAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aWorkoutWithTwoExercisesIsSavedWithItsSets() {
        val session = signedInWithProfile("Ada Lovelace <ada.strength@example.com>")
        compose.startStrengthWorkoutAndOpenPicker()
        compose.onNodeWithText("Barbell bench press").performClick()
        compose.frames(5)
        compose.onNodeWithText("Legs").performSemanticsAction(SemanticsActions.OnClick)
        compose.frames(5)
        compose.onNodeWithText("Back squat").performClick()
        compose.frames(5)
        // The add button's label counts both picks, so finding this text also confirms two
        // exercises are selected.
        compose.onNodeWithText("Add 2 exercises").performClick()
        compose.frames(60)

        // Frames still stepped by hand: a focused set field never lets Compose idle either.
        fun type(field: String, card: Int, text: String) {
            compose.onAllNodesWithContentDescription(field)[card].performTextInput(text)
            compose.frames(5)
        }
        type("Set 1 weight in kg", 0, "60")
        type("Set 1 reps", 0, "5")
        // The expected result holds two bench sets of 60 kg for 5 reps, so the added set starts
        // with the previous set's values.
        compose.onAllNodesWithText("+ Add set")[0].performClick()
        compose.frames(5)
        type("Set 1 weight in kg", 1, "100")
        type("Set 1 reps", 1, "3")
        compose.onNodeWithContentDescription("Save workout").performClick()
        until("the workout saved") { compose.frames(1); workouts(session).isNotEmpty() }
        compose.frames(30)
        // The clock is set to advance again only after the editor has closed, which lets
        // waitForText reach idle.
        compose.mainClock.autoAdvance = true
        compose.waitForText("Strength workout saved")

        // Sorting by id puts the sets in the order they were stored.
        val sets = workouts(session).single().sets.sortedBy { it.id }
        assertEquals(
            listOf(Triple("Barbell bench press", 60.0, 5), Triple("Barbell bench press", 60.0, 5), Triple("Back squat", 100.0, 3)),
            sets.map { Triple(it.exerciseName, it.weight, it.reps) },
        )
    }
}
