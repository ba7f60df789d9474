/*
 * Checks that tapping a session in the home screen's recent list navigates away from home. Before
 * launch, a strength session with one squat set is written through the repository, so the list has
 * one entry whose summary holds "1 set". The test scrolls to that entry, taps it and waits until
 * the greeting and the recent-activity header are both gone. The scroll helper retries inside
 * waitUntil because the row may not be composed when the screen first appears.
 */
package com.obdero.fitnessapp.ui.home

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.DailyStreak
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.data.StreakDayEntity
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.goal.GoalIds
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.hydration.WaterGoalRepository
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A recent session opened from home. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class HomeAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Frames stepped by hand: a text field in a dialog keeps Compose from idling under Robolectric. */
    private fun frames(n: Int) = repeat(n) { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

    /** Scrolls the home list to [text] once it is there. */
    private fun scrollTo(text: String) = compose.waitUntil(30_000) {
        // performScrollToNode throws while no node matches, so runCatching turns that into false
        // and waitUntil tries again for up to 30 seconds. Matching text or content description by
        // substring also finds rows whose label is only in their semantics.
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true) or hasContentDescription(text, substring = true)) }.isSuccess
    }

    private fun waterToday(session: UserSession) = runBlocking { session.hydrationRepository.observeTodayTotalMl().first() }
    @Test fun tappingARecentSessionLeavesHomeForItsRoute() {
        val session = signedInWithProfile("Ada Lovelace <ada.recent@example.com>")
        runBlocking {
            // One set of one exercise makes the row summary read "1 set", the text the test taps
            // below.
            val set = ExerciseSet(sessionId = 0, exerciseName = "Squat", weight = 60.0, reps = 5, setNumber = 1)
            session.repository.createSession(System.currentTimeMillis(), null, listOf(set))
        }
        launch()
        scrollTo("1 set")
        compose.onNodeWithText("1 set", substring = true).performClick()
        // session_detail/{id} (a placeholder until its screen lands) replaces home and its bottom bar.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Hi, Ada").fetchSemanticsNodes().isEmpty() }
        // The header must be absent from the semantics tree, so the home list itself has left the
        // screen, not only the greeting.
        compose.onNodeWithText("Recent activity").assertDoesNotExist()
    }
}
