package com.obdero.fitnessapp.ui.profile

import android.Manifest
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.HomeCard
import com.obdero.fitnessapp.data.ThemeMode
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.reminder.WorkoutReminderScheduler
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.WeightDraft
import com.obdero.fitnessapp.units.WeightUnit
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** I2 with C5's switch, I3, I4 and I6: the profile's settings screens, opened from the profile. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileSettingsAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    // Each test starts the app as a fresh process would: the height check not yet run.
    @Before fun freshProcess() { HeightFixCheck.done = false }

    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))

    private fun settings() = runBlocking { app.settingsRepository.current() }

    /** From home: the bottom bar's Profile, then one of its tiles. */
    private fun openFromProfile(tile: String) {
        compose.waitForText("Home", 90_000)
        compose.onNodeWithText("Profile").performClick()
        openTile(tile)
    }

    private fun openTile(tile: String) {
        compose.waitUntil(30_000) { runCatching { scrollTo(tile) }.isSuccess }
        compose.onNodeWithText(tile).performClick()
    }

    @Test fun editedDetailsAreKeptAndTheReminderSwitchSchedulesTheReminder() {
        val session = signedInWithProfile("Ada Lovelace <ada.details@example.com>")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch()
        openFromProfile("Profile details")
        compose.waitForText("Stride length")
        field("Name").performTextClearance()
        field("Name").performTextInput("Ada King")
        scrollTo("Workout reminder")
        compose.onNodeWithText("Workout reminder", substring = true).performClick()
        scrollTo("Save")
        compose.onNodeWithText("Save").performClick()
        compose.waitUntil(30_000) { runBlocking { session.userProfileRepository.getProfile()!!.fullName } == "Ada King" }

        assertEquals(true, settings().workoutRemindersEnabled)
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WorkoutReminderScheduler.WORK_NAME).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test fun imperialShowsPounds() {
        signedInWithProfile("Ada Lovelace <ada.units@example.com>")
        launch()
        openFromProfile("Units & accessibility")
        compose.onNodeWithText("Imperial").performClick()
        compose.waitUntil(10_000) { settings().unitSystem == UnitSystem.IMPERIAL }
        compose.onNodeWithContentDescription("Back").performClick()
        openTile("Profile details")
        compose.waitForText("Stride length")
        // 60 kg, the stored weight, in pounds.
        field("lb").assertTextContains(WeightDraft.of(60.0, WeightUnit.LB).text)
    }

    @Test fun darkModeAndAReorderedHomeLayoutAreKept() {
        signedInWithProfile("Ada Lovelace <ada.appearance@example.com>")
        launch()
        openFromProfile("Appearance")
        compose.onNodeWithText("Dark").performClick()
        scrollTo(HomeCard.RECENT.description)
        compose.onNode(hasContentDescription("Drag to reorder ${HomeCard.STEPS.label}")).performTouchInput { swipeDown(durationMillis = 600) }
        compose.waitUntil(10_000) { settings().homeLayout.order.first() != HomeCard.STEPS }
        assertEquals(ThemeMode.DARK, settings().themeMode)
    }

    @Test fun aHeightStoredAsFeetGetsTheFixOffer() {
        val session = signedInWithProfile("Ada Lovelace <ada.height@example.com>")
        runBlocking { session.userProfileRepository.updateHeight(5.9) }
        launch()
        compose.waitForText("Quick height check", 90_000)
        compose.onNodeWithText("Yes, 5 ft 9 in").performClick()
        compose.waitUntil(10_000) { runBlocking { session.userProfileRepository.getProfile()!!.heightCm } > 170 }
    }
}
