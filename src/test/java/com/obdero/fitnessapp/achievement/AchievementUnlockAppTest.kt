/*
 * Drives the whole app. A signed-in account opens Home, and eight workouts are written through the
 * session's repository. The test then waits for the app's own background work to post an unlock
 * notification and a progress nudge, checks their text, and checks that the ten-workout badge
 * stays locked.
 */
package com.obdero.fitnessapp.achievement

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.notifications.FitNotificationChannels
import com.obdero.fitnessapp.posted
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Saved workouts unlock "First Workout Logged", and the eighth brings the "so close" nudge toward ten. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AchievementUnlockAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun savedWorkoutsUnlockTheFirstBadgeAndNudgeTowardTen() {
        // Grants notification permission up front, so the app is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val session = signedInWithProfile("Ada Lovelace <ada.unlock@example.com>")
        launch()
        compose.waitForText("Home")
        runBlocking {
            // Writes eight sessions a day apart, from now back to seven days ago, each with a
            // single squat set.
            repeat(8) {
                val set = ExerciseSet(sessionId = 0, exerciseName = "Squat", weight = 60.0, reps = 5, setNumber = 1)
                session.repository.createSession(System.currentTimeMillis() - it * 86_400_000L, null, listOf(set))
            }
        }
        // Polls until both channels have a notification, because both kinds are posted by
        // background work.
        until("the unlock and the nudge posted") {
            posted(FitNotificationChannels.ACHIEVEMENTS).isNotEmpty() && posted(FitNotificationChannels.PROGRESS_NUDGES).isNotEmpty()
        }
        val unlocked = runBlocking { session.achievementRepository.getUnlockedIds() }
        // Eight workouts are two short of badge 2, so only badge 1 is unlocked.
        assert(1L in unlocked && 2L !in unlocked) { unlocked }
        // The title and text are read from the standard notification extras keys.
        val titles = posted(FitNotificationChannels.ACHIEVEMENTS).map { it.extras.getCharSequence("android.title").toString() }
        assert("Achievement unlocked: First Workout Logged" in titles) { titles }
        val nudges = posted(FitNotificationChannels.PROGRESS_NUDGES).map { it.extras.getCharSequence("android.text").toString() }
        assert(nudges.any { "2 more" in it && "10 Workouts Logged" in it }) { nudges }
    }
}
