/*
 * Seeds a signed-in account with one workout after running the XP backfill, launches the app and
 * opens the profile tab. It checks that the overview lists a session and shows the level computed
 * from the stored XP total. It then marks a tip as seen, taps "Show tips again" and checks that
 * the first-run record of seen tips is empty. openProfile does the shared setup and returns the
 * session and workout for the test to use.
 */
package com.obdero.fitnessapp.ui.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.data.WorkoutSession
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.xp.LevelCalculator
import com.obdero.fitnessapp.waitForText
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The profile's overview (sessions, level) and its "show tips again", from the app's start. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Assigned by openProfile from the launched activity. As a lateinit, reading it before
     * openProfile runs throws.
     */
    private lateinit var activity: MainActivity

    /** Signs [account] in with one workout (after the XP backfill) waiting to be backed up, and opens the profile tab. */
    private fun openProfile(account: String): Pair<UserSession, WorkoutSession> {
        val session = signedInWithProfile(account)
        // The date is the current time, so the workout falls within whatever period the overview
        // counts from now.
        val workout = WorkoutSession(date = System.currentTimeMillis(), notes = "legs")
        runBlocking {
            session.xpAwarder.backfillOnce()
            val id = session.db.workoutDao().insertSession(workout)
            session.db.workoutDao().insertSets(listOf(ExerciseSet(sessionId = id, exerciseName = "Squat", weight = 80.0, reps = 5, setNumber = 1)))
        }
        // launch() returns a holder whose get() yields the running MainActivity.
        activity = launch().get()
        compose.waitForText("Home", 60_000)
        compose.onNodeWithText("Profile").performClick()
        // "Profile details" is the sign that the profile tab's content has drawn.
        compose.waitForText("Profile details", 60_000)
        return session to workout
    }

    /**
     * Has no retry: it throws at once if the list or text is absent, so it is called only after
     * the profile has loaded.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    @Test fun theOverviewShowsTheSessionsAndLevelAndTipsCanShowAgain() {
        val (session, _) = openProfile("Ada Lovelace <ada.tips@example.com>")
        // One stored session, and the level of the account's XP.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Session").fetchSemanticsNodes().isNotEmpty() }
        // The expected level is derived the app's way, by passing the XP total stored in the
        // database through LevelCalculator.level.
        val level = LevelCalculator.level(runBlocking { session.db.xpDao().total() })
        // The trailing " ·" matches the separator after the level number in the overview line.
        compose.waitForText("Level $level ·")
        // A tip is marked seen first, so the emptiness check after the tap proves the reset
        // cleared something.
        app.firstRun.markTipSeen("levels")
        scrollTo("Show tips again")
        compose.onNodeWithText("Show tips again").performClick()
        compose.waitForText("Tips will show again")
        assertTrue(app.firstRun.getSeenTips().isEmpty())
    }
}
