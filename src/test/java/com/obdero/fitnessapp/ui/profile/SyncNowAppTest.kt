/*
 * Uploads yesterday's steps first, so today's step change has to wait for the next upload. It then
 * checks that the profile's backup section shows "waiting", taps "Sync now" and waits for "all
 * backed up". Last, it checks that Firestore has today's day document.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.waitForText
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A step change waits for the next step upload; the profile says so, and Sync now pushes it. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class SyncNowAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun syncNowPushesAPendingChange() {
        val session = signedInWithProfile("Ada Lovelace <ada.sync@example.com>")
        val today = LocalDate.now()
        // Yesterday's steps went up just now, so today's wait (steps go up at most every 14 minutes).
        runBlocking { session.steps(today.minusDays(1), 5000); session.sync.pushEverything() }
        launch()
        compose.waitForText("Home", 90_000)
        compose.onNodeWithText("Profile").performClick()
        // "Backup & sync" is scrolled into view, so the status text below can be found once it
        // changes.
        compose.waitUntil(60_000) { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Backup & sync")) }.isSuccess }
        // Written while the profile is showing, so the status can switch to waiting in view.
        runBlocking { session.steps(today, 1234) }
        compose.waitForText("waiting", 60_000)
        compose.onNodeWithText("Sync now").performClick()
        compose.waitForText("all backed up", 60_000)

        val cloud = runBlocking {
            // LocalDate.toString gives the ISO yyyy-MM-dd form used as the day document's id.
            CloudStore.firestore.collection("users").document(session.uid).collection("days").document(today.toString()).get().await()
        }
        assertEquals(true, cloud.exists())
    }
}
