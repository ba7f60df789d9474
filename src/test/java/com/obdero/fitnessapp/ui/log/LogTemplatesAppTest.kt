/*
 * Saves two templates: a strength one with one bench set and an outdoor one with no exercises. The
 * test then drives the log screen, deleting the outdoor template through its confirm dialog and
 * using the strength one to fill and save a workout. Both templates start with lastUsedAt 1, so a
 * later timestamp shows that Use touched the template.
 */
package com.obdero.fitnessapp.ui.log

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.data.SessionTemplate
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.ui.strength.scrollTo
import com.obdero.fitnessapp.ui.strength.startOnLog
import com.obdero.fitnessapp.ui.strength.workouts
import com.obdero.fitnessapp.waitForText
import com.obdero.fitnessapp.until
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A saved template is used from the log screen, another deleted. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LogTemplatesAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun templatesAreUsedAndDeletedFromTheLog() {
        val session = signedInWithProfile("Ada Lovelace <ada.templates@example.com>")
        // The template's exercises are the encoded list of this one set, 40 kg for 8 reps, which
        // Use should load back.
        val bench = ExerciseSet(sessionId = 0, exerciseName = "Barbell bench press", weight = 40.0, reps = 8, setNumber = 1, exerciseId = "barbell_bench_press")
        // pushDay holds what saveTemplate returns and is used at the end to read the same template
        // back.
        val pushDay = runBlocking {
            session.templateRepository.saveTemplate(
                SessionTemplate(name = "Push day", type = "strength", exercises = SessionTemplate.encodeExercises(listOf(bench)), createdAt = 1, lastUsedAt = 1),
            )
        }
        runBlocking { session.templateRepository.saveTemplate(SessionTemplate(name = "Park loop", type = "outdoor", createdAt = 1, lastUsedAt = 1)) }
        compose.startOnLog()

        compose.scrollTo("Park loop")
        compose.onNodeWithContentDescription("Delete template Park loop").performClick()
        compose.onNodeWithText("Delete").performClick()
        // Two templates less the deleted one leaves exactly 1.
        until("the change stored") { runBlocking { session.templateRepository.observeTemplates().first().size == 1 } }

        compose.scrollTo("Push day")
        // With Park loop gone, Push day's is the only Use button left to match.
        compose.onNodeWithText("Use").performClick()
        compose.waitForText("Barbell bench press")
        compose.onNodeWithContentDescription("Save workout").performClick()
        compose.waitForText("Strength workout saved")
        // The saved workout's sets come from the template, so their reps are the 8 encoded above.
        assertEquals(listOf(8), workouts(session).single().sets.map { it.reps })
        assertTrue(runBlocking { session.templateRepository.getTemplate(pushDay)!!.lastUsedAt } > 1)
    }
}
