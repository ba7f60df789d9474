/*
 * Seeds one workout with one set into the local database and pushes it to Firestore. It confirms
 * the cloud document exists before the UI starts, so its later absence can only come from the
 * deletion flow. It then opens the profile, taps "Delete my data", confirms with "Delete
 * everything" and waits for the Google sign-in screen as the sign that the flow has ended. Last,
 * it checks that no user is signed in, that the cloud workout document is gone and that the local
 * sessions flow is empty.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** "Delete my data" removes the cloud copy and this phone's data, then the sign-in. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class DeleteMyDataAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun deletingRemovesTheCloudAndLocalData() {
        val session = signedInWithProfile("Ada Lovelace <ada.delete@example.com>")
        val workout = WorkoutSession(date = System.currentTimeMillis(), notes = "legs")
        // The cloud copy is addressed by the user's uid and the workout's syncId, the same path
        // that is checked again after deletion.
        val cloudWorkout = CloudStore.firestore.collection("users").document(session.uid).collection("workouts").document(workout.syncId)
        runBlocking {
            val id = session.db.workoutDao().insertSession(workout)
            // The set's sessionId is the id returned by insertSession, which ties the set to the
            // seeded workout.
            session.db.workoutDao().insertSets(listOf(ExerciseSet(sessionId = id, exerciseName = "Squat", weight = 80.0, reps = 5, setNumber = 1)))
            // The push runs inside runBlocking, so the existence check that follows sees the
            // uploaded document.
            session.sync.pushEverything()
            assertTrue(cloudWorkout.get().await().exists())
        }
        launch()
        compose.waitForText("Home", 90_000)
        compose.onNodeWithText("Profile").performClick()
        compose.waitUntil(60_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Delete my data")) }.isSuccess }
        compose.onNodeWithText("Delete my data").performClick()
        compose.waitForText("Delete everything")
        compose.onNodeWithText("Delete everything").performClick()
        // The longer 60-second wait covers the cloud deletion that runs before the sign-in screen
        // appears.
        compose.waitForText("Continue with Google", 60_000)

        assertEquals(null, app.authRepository.currentUser)
        runBlocking {
            assertFalse(CloudStore.firestore.collection("users").document(session.uid).collection("workouts").document(workout.syncId).get().await().exists())
            // first() takes the flow's current list, so an empty list means no session remains on
            // the phone.
            assertTrue(session.db.workoutDao().observeSessions().first().isEmpty())
        }
    }
}
