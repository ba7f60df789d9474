package com.obdero.fitnessapp.ui.strength

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * E3: a saved workout opens in the editor, is changed and saved, then deleted; the session detail
 * route's editor is built as AppNavigation builds it (the screens that list saved workouts are
 * another area's).
 */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SessionDetailAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aSavedWorkoutIsOpenedEditedSavedAndDeleted() {
        val session = signedInWithProfile("Ada Lovelace <ada.detail@example.com>")
        launch()
        compose.waitForText("Home")
        val bench = ExerciseSet(sessionId = 0, exerciseName = "Barbell bench press", weight = 40.0, reps = 8, setNumber = 1, exerciseId = "barbell_bench_press")
        val id = runBlocking { session.repository.createSession(System.currentTimeMillis() - 3_600_000, "", listOf(bench))!! }
        val viewModel = StrengthWorkoutViewModel.Factory(
            app.repository, app.templateRepository, app.exerciseRepository, UnitSystem.METRIC, id, null,
        ).create(StrengthWorkoutViewModel::class.java)
        compose.waitUntil(10_000) { viewModel.loaded }
        val card = viewModel.draft.exercises.single()
        viewModel.setReps(card.id, card.sets.single().id, "10")
        viewModel.save()
        compose.waitUntil(10_000) { viewModel.savedId == id }
        assertEquals(listOf(10), workouts(session).single().sets.map { it.reps })

        viewModel.deleteWorkout()
        compose.waitUntil(10_000) { viewModel.deleted }
        assertTrue(workouts(session).isEmpty())
    }
}
