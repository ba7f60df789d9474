/*
 * Checks the path from an unlock to a seen celebration while the app is open. Logging a one-set
 * squat session unlocks a badge, whose banner is tapped to open the celebration, whose "View
 * Achievement" button opens the badge's detail. The main clock is stepped one frame at a time
 * through frame(), so each wait steps time forward itself and the banner's countdown only runs as
 * fast as the checks do. The test ends once the repository no longer owes a celebration for id 1.
 */
package com.obdero.fitnessapp.ui.achievements

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** An unlock while the app is open shows its banner; the banner opens the celebration, which leads to its detail, and the unlock counts as seen. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CelebrationAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Frames stepped by hand: the banner leaves by itself after its countdown. */
    private fun frame() { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }

    @Test fun anUnlockIsShownAsABannerThenCelebratedAndSeen() {
        val session = signedInWithProfile("Ada Lovelace <ada.celebrate@example.com>")
        launch()
        compose.waitForText("Hi, Ada")
        // Turned off only after the home screen is shown, so sign-in and startup ran on the
        // automatic clock.
        compose.mainClock.autoAdvance = false
        runBlocking {
            val set = ExerciseSet(sessionId = 0, exerciseName = "Squat", weight = 60.0, reps = 5, setNumber = 1)
            // A session with one set is the event the test expects to unlock the badge named in
            // the banner's content description below.
            session.repository.createSession(System.currentTimeMillis(), null, listOf(set))
        }
        val banner = "Achievement unlocked: First Workout Logged"
        // Each check steps one frame and idles the main looper first, so the unlock's banner gets
        // a chance to compose between checks.
        until("the banner") { frame(); compose.onAllNodesWithContentDescription(banner).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(banner).performClick()
        until("the celebration") { frame(); compose.onAllNodesWithText("View Achievement").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("View Achievement").performClick()
        until("its detail") { frame(); compose.onAllNodesWithText("Achievement info").fetchSemanticsNodes().isNotEmpty() }
        // Polls until the owed-celebrations list holds no entry with id 1, the id the test expects
        // for the unlocked badge; viewing its detail must have marked it seen.
        until("the unlock seen") { frame(); runBlocking { session.achievementRepository.owedCelebrations() }.none { it.id == 1L } }
    }
}
