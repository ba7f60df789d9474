/*
 * Exercises the friends features with two accounts that share one Firestore instance. The tests
 * cover finding a user by username and sending a request, redeeming an invite code, a request
 * notification whose tap opens the friends page, a finished-week banner, and the inbox's unread
 * markers. Each test signs in its own account with me and creates a second account with pal, which
 * first stores a profile and claims a username. Screens are reached either by launching the main
 * activity with a destination extra or by setting the inbox screen as the activity's content
 * directly.
 */
package com.obdero.fitnessapp.ui.friends

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import com.obdero.fitnessapp.AppRunner
import com.obdero.fitnessapp.MainActivity
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.accountSession
import com.obdero.fitnessapp.app
import com.obdero.fitnessapp.cloud.CloudStore
import com.google.firebase.firestore.DocumentReference
import com.obdero.fitnessapp.data.FriendResultEntity
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.ui.inbox.InboxScreen
import com.obdero.fitnessapp.ui.inbox.InboxViewModel
import com.obdero.fitnessapp.ui.theme.FitnessappTheme
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import kotlinx.coroutines.flow.first
import com.obdero.fitnessapp.launch
import com.obdero.fitnessapp.notifications.FitNotificationChannels
import com.obdero.fitnessapp.posted
import com.obdero.fitnessapp.screenshot
import java.io.File
import com.obdero.fitnessapp.signedInWithProfile
import com.obdero.fitnessapp.steps
import com.obdero.fitnessapp.waitForText
import com.obdero.fitnessapp.until
import java.time.LocalDate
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
import org.robolectric.shadows.ShadowToast

/** The friends page, its banner and the inbox, two accounts against the one Firestore stand-in. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class FriendsAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    // The stand-in keeps its documents for the whole JVM: every test names fresh users.
    private val run = System.nanoTime() % 1_000_000

    /**
     * The tag and run together give each test its own account address; run is taken once per test
     * instance, so it changes between tests as well as between runs.
     */
    private fun me(tag: String): UserSession = signedInWithProfile("Ada Lovelace <ada.$tag.$run@example.com>")

    /** A second account on the same stand-in, with its username claimed. */
    private fun pal(tag: String): Pair<UserSession, String> = runBlocking {
        // The name is pal followed by the tag and the run digits, such as palfind plus those
        // digits; it is returned so a test can search for it.
        val name = "pal$tag$run"
        val pal = accountSession("pal-$tag-$run")
        pal.db.userProfileDao().upsert(UserProfile(fullName = "Pal Pine", username = name, heightCm = 180.0, weightKg = 80.0))
        // The name is claimed through usernameClaims, so a username search can find it.
        pal.usernameClaims.claim(pal.uid, name)
        pal to name
    }

    private fun openFriends() = launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_DESTINATION, "friends"))

    /** Scrolls the page until [text] is composed, waiting for it to arrive. */
    private fun scrollTo(text: String) {
        // Up to 60 attempts half a second apart, about thirty seconds in all. performScrollToNode
        // throws while the text is absent, so each failure is caught, the UI idles, and the scroll
        // is tried again.
        repeat(60) {
            if (runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess) return
            compose.waitForIdle()
            Thread.sleep(500)
        }
        error("\"$text\" never showed")
    }

    private fun profileOf(uid: String) = CloudStore.firestore.collection("publicProfiles").document(uid)
    private fun totalsOf(uid: String) = CloudStore.firestore.collection("publicStats").document(uid).collection("totals").document("current")
    private fun exists(doc: DocumentReference): Boolean = runBlocking { doc.get().await().exists() }

    @Test fun findByUsernameSendsARequest() {
        val me = me("find")
        val (pal, name) = pal("find")
        openFriends()
        compose.waitForText("Invite code")
        val field = compose.onNode(hasText("Username") and hasSetTextAction())
        // A name built from run that no account has claimed, so the search must report no match.
        field.performTextInput("nobody$run")
        compose.onNodeWithText("Find").performClick()
        compose.waitForText("No one has that username")

        // The same field is reused, its text replaced by the real name.
        field.performTextReplacement(name)
        compose.onNodeWithText("Find").performClick()
        compose.waitForText("Not friends yet")
        compose.onNodeWithText("Add friend").performClick()
        compose.waitForText("Request sent")
        // The request must be the only incoming one and must come from me's uid.
        assertEquals(listOf(me.uid), runBlocking { pal.friends.incomingRequestsOnce().map { it.from } })
    }

    @Test fun redeemedInviteCodeMakesFriends() {
        val me = me("code")
        val (pal, _) = pal("code")
        // The code is read from pal's own session before the page opens, so the friends page is
        // given a code that is already issued.
        val code = runBlocking { pal.friends.myInviteCode() }
        openFriends()
        compose.waitForText("Invite code")
        compose.onNode(hasText("Friend's code") and hasSetTextAction()).performTextInput(code)
        compose.onNodeWithText("Add with code").performClick()
        compose.waitForText("now friends")
        // The friendship must show on pal's side as a set holding only me's uid.
        assertEquals(setOf(me.uid), runBlocking { pal.friends.friendIds() })
    }
    /** A request posts a notification, whose tap opens the friends page. */
    @Test fun requestPostsANotificationThatOpensFriends() {
        // Posting notifications needs this runtime permission on recent Android versions, so it is
        // granted before anything can post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val me = me("notify")
        val (pal, _) = pal("notify")
        runBlocking { me.friendNotifier.check() } // the first pass only records what is there
        runBlocking { pal.friends.sendRequest(me.uid); pal.friendPublisher.publishAll() }
        runBlocking { me.friendNotifier.check() }
        // single fails unless exactly one notification was posted on the friends channel, so the
        // first check must have posted none.
        val note = posted(FitNotificationChannels.FRIENDS).single()
        assertEquals("Pal Pine wants to be your friend on TheODU", note.extras.getString("android.text"))

        // Pending main-thread work runs before the tapped intent is launched.
        shadowOf(Looper.getMainLooper()).idle()
        // The notification's content intent is read back through Robolectric's shadow and launched
        // as if the notification were tapped.
        launch(shadowOf(note.contentIntent).savedIntent)
        compose.waitForText("Invite code")
        compose.waitForText("Pal Pine")
    }

    /**
     * A week result in which pal won with 9000 steps and me came second of two, created a minute
     * ago; the banner text below is built from these numbers.
     */
    private fun lastWeekResult(pal: UserSession) = FriendResultEntity(
        "2025-W10", "WEEK", pal.uid, "Pal Pine", 9000, myRank = 2, participants = 2, iWon = false,
        createdAt = System.currentTimeMillis() - 60_000,
    )

    /** A finished week shows its banner, which opens the friends page and is then seen. */
    @Test fun finishedWeekShowsItsResultsBanner() {
        val me = me("banner")
        val (pal, _) = pal("banner")
        runBlocking { me.db.friendResultDao().insert(lastWeekResult(pal)) }
        launch()
        // 9000 shows as 9,000, and myRank 2 with participants 2 reads as 2nd of 2.
        compose.waitForText("Pal Pine won last week with 9,000 steps. You came 2nd of 2.")
        compose.onNodeWithText("Pal Pine won last week", substring = true).performClick()
        compose.waitForText("Invite code")
        // Opening the banner must mark the result seen, so the list of unseen results drains to
        // empty.
        until("the change stored") { runBlocking { me.db.friendResultDao().observeUnseen().first() }.isEmpty() }
    }

    /** The inbox lists a badge and a friend result as unread; opening it saves the time seen. */
    @Test fun inboxListsABadgeAndAFriendResultAndOpeningClearsTheDot() {
        val me = me("inbox")
        val (pal, _) = pal("inbox")
        val badge = runBlocking {
            me.db.friendResultDao().insert(lastWeekResult(pal))
            // The first achievement is unlocked and returned, so its title and unlock time can be
            // checked later.
            me.achievementRepository.getAll().first().also { me.achievementRepository.unlock(it.id) }
        }
        // get gives the launched activity, so setContent can replace its content with the inbox
        // screen alone.
        val activity = launch().get()
        // Each opening keys a new ViewModel, as a new visit to the route makes one.
        fun open(visit: Int) = activity.setContent {
            FitnessappTheme {
                // Keyed on visit, so open(2) builds a new ViewModel whose state starts from the
                // seen time the first visit saved.
                val viewModel = remember(visit) {
                    InboxViewModel.Factory(app.achievementRepository, app.goalRepository, app.settingsRepository, me.friendInboxEvents())
                        .create(InboxViewModel::class.java)
                }
                InboxScreen(viewModel, onClose = {}, onEventClick = {})
            }
        }
        open(1)
        compose.waitForText("Badge unlocked: ${badge.title}")
        compose.waitForText("Pal Pine won last week")
        // Two unread markers, one for the badge and one for the friend result.
        assertEquals(2, compose.onAllNodesWithContentDescription("Unread").fetchSemanticsNodes().size)
        // Opening the inbox saves a seen time; the wait ends once that time is above zero.
        until("the change stored") { runBlocking { app.settingsRepository.current().inboxLastSeenAt } > 0 }
        val unlockedAt = runBlocking { me.achievementRepository.getAll().first { it.id == badge.id }.dateUnlocked }
        // The saved seen time must equal the badge's unlock time exactly.
        assertEquals(unlockedAt, runBlocking { app.settingsRepository.current().inboxLastSeenAt })

        open(2)
        compose.waitForText("Badge unlocked: ${badge.title}")
        // On the second visit the badge is still listed, but no item carries an unread marker any
        // more.
        compose.onNodeWithContentDescription("Unread").assertDoesNotExist()
    }
}
