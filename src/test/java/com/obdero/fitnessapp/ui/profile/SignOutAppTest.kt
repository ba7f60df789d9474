/*
 * Stores one workout on the phone without pushing it, then signs out through the profile's
 * confirmation dialog. It checks that no user remains and that the workout's Firestore document
 * holds its notes. Nothing was uploaded before launch, so the cloud copy must come from syncing
 * during the run, sign-out included.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.data.ExerciseSet
import com.obdero.fitnessapp.data.WorkoutSession
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Sign-out backs the latest change up, then returns to the sign-in screen. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SignOutAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun signOutBacksUpAndReturnsToSignIn() {
        val session = signedInWithProfile("Ada Lovelace <ada.signout@example.com>")
        // The notes "legs" are the value later read back from the cloud document.
        val workout = WorkoutSession(date = System.currentTimeMillis(), notes = "legs")
        runBlocking {
            val id = session.db.workoutDao().insertSession(workout)
            session.db.workoutDao().insertSets(listOf(ExerciseSet(sessionId = id, exerciseName = "Squat", weight = 80.0, reps = 5, setNumber = 1)))
        }
        launch()
        compose.waitForText("Home", 90_000)
        compose.onNodeWithText("Profile").performClick()
        // Retries for up to 60 seconds because performScrollToNode throws until the list and "Sign
        // out" exist.
        compose.waitUntil(60_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Sign out")) }.isSuccess }
        compose.onNodeWithText("Sign out").performClick()
        compose.waitForText("Sign out?")
        // With the dialog open, two nodes read "Sign out". onLast picks the dialog's confirming
        // button.
        compose.onAllNodesWithText("Sign out").onLast().performClick()
        // The Google sign-in screen marks the end of sign-out.
        compose.waitForText("Continue with Google", 60_000)

        assertEquals(null, app.authRepository.currentUser)
        val cloud = runBlocking {
            CloudStore.firestore.collection("users").document(session.uid).collection("workouts").document(workout.syncId).get().await()
        }
        // getString returns null if the document or field is absent, so this fails unless the
        // workout was uploaded.
        assertEquals("legs", cloud.getString("notes"))
    }
}
