/*
 * Checks the friends leaderboard's ranking by period and the toast shown when this account
 * overtakes a friend. The two accounts are made friends directly through their repositories, step
 * counts are written for both, and the page is opened on the friends destination. Raising this
 * account's count for today moves it from second to first and must raise a toast naming the
 * friend. Switching to all time must put the friend back on top, with both of the friend's days
 * added together.
 */
package com.obdero.fitnessapp.ui.friends

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.accountSession
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.until
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The leaderboard by period; passing the friend ahead shows a toast. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LeaderboardAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Scrolls the page to [text], waiting for it to arrive. */
    private fun scrollTo(text: String) = compose.waitUntil(30_000) {
        // The scroll throws until the text is composed, and each failure counts as not yet, so the
        // wait polls for up to thirty seconds.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test fun leaderboardRanksByPeriodAndPassingAFriendToasts() {
        val me = signedInWithProfile("Ada Lovelace <ada.board@example.com>")
        val pal = accountSession("pal-board")
        val today = LocalDate.now()
        runBlocking {
            pal.db.userProfileDao().upsert(UserProfile(fullName = "Pal Pine", username = "palboard", heightCm = 180.0, weightKg = 80.0))
            pal.friends.sendRequest(me.uid)
            // The request is sent and accepted in code, so the page opens with the two already
            // friends.
            me.friends.acceptRequest(pal.uid)
            pal.steps(today.minusDays(1), 9000)
            pal.steps(today, 6000)
            // Publishing runs after both of the friend's step counts are written, so the published
            // data includes them.
            pal.friendPublisher.publishAll()
            // At 5000 against the friend's 6000 today, this account ranks second.
            me.steps(today, 5000)
        }
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, "friends"))
        scrollTo("2. You")
        compose.onNodeWithText("1. Pal Pine").assertExists()

        // 7000 passes the friend's 6000 while the page stays open, so the leaderboard must pick up
        // the change without being reopened.
        runBlocking { me.steps(today, 7000) }
        scrollTo("1. You")
        // ShadowToast records the latest toast; the wait ends once any toast has been shown.
        until("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("You passed Pal Pine! You're 1st today", ShadowToast.getTextOfLatestToast())

        scrollTo("All time")
        compose.onNodeWithText("All time").performClick()
        // 9000 yesterday plus 6000 today gives the friend 15,000 steps over all time, ahead of
        // this account's 7000.
        scrollTo("15,000 steps")
        compose.onNodeWithText("1. Pal Pine").assertExists()
    }
}
