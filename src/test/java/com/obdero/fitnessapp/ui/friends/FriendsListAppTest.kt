/*
 * Follows a friend request from arrival to removal and checks what the signed-in account publishes
 * to Firestore along the way. A second account claims a username, sends a request and publishes
 * its data. The friends page is then opened, the request accepted, and the privacy notice
 * dismissed. Accepting must make the two accounts friends and create this account's public profile
 * and current totals documents. Removing the friend must empty the friend set and delete both
 * documents.
 */
package com.obdero.fitnessapp.ui.friends

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.google.firebase.firestore.DocumentReference
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.accountSession
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.until
import com.obdero.fitnessapp.waitForText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A request accepted on the friends page publishes; the friend removed, it is taken down. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FriendsListAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Reads the document once, blocking the test thread until Firestore answers.
     */
    private fun exists(doc: DocumentReference): Boolean = runBlocking { doc.get().await().exists() }

    @Test fun acceptedRequestPublishesAndRemovedFriendTakesItDown() {
        val me = signedInWithProfile("Ada Lovelace <ada.accept@example.com>")
        val pal = accountSession("pal-accept")
        runBlocking {
            pal.db.userProfileDao().upsert(UserProfile(fullName = "Pal Pine", username = "palaccept", heightCm = 180.0, weightKg = 80.0))
            pal.usernameClaims.claim(pal.uid, "palaccept")
            pal.friends.sendRequest(me.uid)
            pal.friendPublisher.publishAll()
        }
        // These are only references; nothing is read until exists is called on them.
        val profile = CloudStore.firestore.collection("publicProfiles").document(me.uid)
        val totals = CloudStore.firestore.collection("publicStats").document(me.uid).collection("totals").document("current")
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, "friends"))
        compose.waitForText("Pal Pine")
        compose.onNodeWithText("Accept").performClick()
        compose.waitForText("You're now friends")
        compose.onNodeWithText("OK").performClick() // the privacy notice, once
        assertEquals(setOf(me.uid), runBlocking { pal.friends.friendIds() })
        // Totals are polled until they appear, and the profile is then checked only once, so the
        // profile must already exist by the time the totals do.
        until("the stats published") { exists(totals) }
        assertTrue(exists(profile))
        // The snackbar over the page's bottom goes first, so the tap lands on the row.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("You're now friends").fetchSemanticsNodes().isEmpty() }

        // performScrollToNode throws while no Remove node can be reached, so the scroll is retried
        // until it succeeds or ten seconds pass.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Remove")) }.isSuccess }
        compose.onNodeWithText("Remove").performClick()
        // This is the confirming button in the dialog that Remove opens.
        compose.onNodeWithText("Remove friend").performClick()
        compose.waitForText("Friend removed")
        assertEquals(emptySet<String>(), runBlocking { pal.friends.friendIds() })
        // Deletion is awaited on the profile, and totals are then checked only once.
        until("the profile taken down") { !exists(profile) }
        assertFalse(exists(totals))
    }
}
