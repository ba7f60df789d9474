/*
 * Creates a custom exercise and a past workout that uses it, then deletes the exercise from
 * Profile's My exercises. The DAO must then mark it archived, not remove it. Showing archived
 * exercises and tapping this one must restore it. The row is fetched by id on each poll, and the
 * !! requires that it still exists after the delete.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import com.obdero.fitnessapp.workout.Equipment
import com.obdero.fitnessapp.workout.Muscle
import com.obdero.fitnessapp.workout.Tracking
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A custom exercise used in a workout is archived from My exercises, then restored. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MyExercisesAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aCustomExerciseIsArchivedAndRestored() {
        val session = signedInWithProfile("Ada Lovelace <ada.myexercises@example.com>")
        val hold = runBlocking {
            // create returns a nullable result, and the !! fails the test if nothing was created.
            val hold = session.exerciseRepository.create("Zercher hold", Muscle.CORE, Equipment.BARBELL, Tracking.TIME)!!
            // Used in a workout, so removing it archives it.
            session.repository.createSession(System.currentTimeMillis() - 3_600_000, "", listOf(ExerciseSet(sessionId = 0, exerciseName = hold.name, weight = null, reps = 0, setNumber = 1, exerciseId = hold.id, durationSec = 30)))
            hold
        }
        launch()
        compose.waitForText("Home")
        compose.onNodeWithText("Profile").performClick()
        compose.waitForText("Ada Lovelace")
        // The My exercises entry is scrolled to before the click.
        compose.scrollTo("My exercises")
        compose.onNodeWithText("My exercises").performClick()
        compose.waitForText("Used in 1 workout")

        compose.onNodeWithContentDescription("Zercher hold options").performClick()
        // The first Delete is in the exercise's options; the second one confirms in the dialog
        // titled with the exercise's name.
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("Delete Zercher hold?")
        compose.onNodeWithText("Delete").performClick()
        until("archived") { runBlocking { session.db.customExerciseDao().get(hold.id)!!.archived } }

        // Show brings archived exercises into the list so that tapping the name can restore it.
        compose.onNodeWithText("Show").performClick()
        compose.onNodeWithText("Zercher hold").performClick()
        until("restored") { runBlocking { !session.db.customExerciseDao().get(hold.id)!!.archived } }
    }
}
