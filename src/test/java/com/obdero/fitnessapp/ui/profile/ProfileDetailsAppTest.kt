/*
 * Opens the profile details form, replaces the name, switches the workout reminder on and saves.
 * It then checks the stored name and the stride length for a 170 cm height. It also checks that
 * the reminders setting is on and that exactly one enqueued work item exists under the scheduler's
 * unique work name. Notification permission is granted through Robolectric before launch.
 */
package com.obdero.fitnessapp.ui.profile

import android.Manifest
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.UserProfileRepository
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.reminder.WorkoutReminderScheduler
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Edited details are kept, and the workout reminder switch schedules the reminder. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileDetailsAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Retries for up to 60 seconds because performScrollToNode throws until the list and the
     * target text exist.
     */
    private fun scrollTo(text: String) =
        compose.waitUntil(60_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }

    @Test fun editedDetailsAreKeptAndTheReminderIsScheduled() {
        val session = signedInWithProfile("Ada Lovelace <ada.details@example.com>")
        // Granted before launch, so the app sees POST_NOTIFICATIONS as held when the switch is
        // turned on.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        compose.waitForText("Home", 90_000)
        compose.onNodeWithText("Profile").performClick()
        scrollTo("Profile details")
        compose.onNodeWithText("Profile details").performClick()
        // "Stride length" marks the form as loaded with the stored profile.
        compose.waitForText("Stride length")
        // Clears the field first because performTextInput appends to the text already there.
        compose.onNode(hasText("Name") and hasSetTextAction()).performTextClearance()
        compose.onNode(hasText("Name") and hasSetTextAction()).performTextInput("Ada King")
        scrollTo("Workout reminder")
        compose.onNodeWithText("Workout reminder").performClick()
        scrollTo("Save")
        // assertIsEnabled fails the test if Save is disabled, before any click is sent.
        compose.onNodeWithText("Save").assertIsEnabled().performClick()
        // The save resumes on the main looper, which until{} runs (compose's waitUntil left it unrun here).
        val work = WorkManager.getInstance(app)
        // Polls WorkManager's list for the unique work name. get() blocks on the returned future.
        until("the reminder scheduled") { work.getWorkInfosForUniqueWork(WorkoutReminderScheduler.WORK_NAME).get().isNotEmpty() }

        val profile = runBlocking { session.userProfileRepository.getProfile()!! }
        assertEquals("Ada King", profile.fullName)
        // The test expects the seeded height of 170 cm, so the stride is checked against the
        // repository's own formula for that height rather than a literal.
        assertEquals(UserProfileRepository.calculateStrideLengthM(170.0), profile.strideLengthM)
        assertEquals(true, runBlocking { app.settingsRepository.current() }.workoutRemindersEnabled)
        // single() fails if there is anything other than exactly one work item under the name.
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork(WorkoutReminderScheduler.WORK_NAME).get().single().state)
    }
}
