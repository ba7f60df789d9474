/*
 * These tests cover friend ranking and period results as pure functions, and cover username
 * claims, requests, saved period results and overtake toasts against the shared
 * CloudStore.firestore and per-user Room databases. Each instance builds a run prefix, and every
 * user id and name is made from it. Every database opened through db() is recorded and deleted
 * after the test. repo() and publisher() fix "today" at DAY, a Wednesday, so period ids, due
 * periods and the dates derived from them stay the same from run to run.
 */
package com.obdero.fitnessapp.friends

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.obdero.fitnessapp.PrefsDayCounter
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.DailyStepsEntity
import com.obdero.fitnessapp.data.FriendResultEntity
import com.obdero.fitnessapp.friends.FriendIds.SendOutcome
import com.obdero.fitnessapp.friends.PeriodResult.Kind
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Friends: ranking, period results, username claims, requests and overtakes, on the Firestore stand-in. */
@RunWith(RobolectricTestRunner::class)
class FriendsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    // The stand-in keeps its documents for the whole test JVM, so every test names fresh users.
    private val run = "r" + System.nanoTime() % 1_000_000_000_000
    private val claims = UsernameClaims(CloudStore.firestore)
    private val databases = mutableListOf<String>()

    /**
     * Every repository sees DAY as today.
     */
    private fun repo(uid: String) = FriendsRepository(uid, CloudStore.firestore, claims) { DAY }

    /**
     * The uid is recorded so tearDown can delete the database.
     */
    private fun db(uid: String) = AppDatabase.forUser(context, uid).also { databases += uid }

    @After fun tearDown() {
        databases.forEach { AppDatabase.deleteForUser(context, it) }
    }

    /**
     * Only the name, the steps and isMe vary between test entries; the other fields are the same
     * for all of them.
     */
    private fun entry(name: String, steps: Int?, isMe: Boolean = false) =
        LeaderboardEntry(name, name, name, null, null, 1, 0, false, steps, null, isMe)

    @Test fun leaderboardSharesRanksOnTiesAndKeepsMeOnTheCard() {
        val rows = Leaderboard.rank(
            listOf(entry("cy", 500), entry("al", 900), entry("me", 900, isMe = true), entry("bo", null), entry("di", 500)),
        )
        assertEquals(listOf("me" to 1, "al" to 1, "cy" to 3, "di" to 3, "bo" to 5), rows.map { it.entry.name to it.rank })
        // Ranked 4th, I take the card's last slot.
        val card = Leaderboard.cardRows(entry("me", 100, isMe = true), listOf(entry("a", 900), entry("b", 800), entry("c", 700)))
        // With three people ahead of me, the card keeps ranks 1 and 2 and puts me, ranked 4th, in
        // place of the 3rd. The cast means every card row here must be a person.
        assertEquals(listOf(1 to "a", 2 to "b", 4 to "me"), card.map { (it as CardRow.Person).rank to it.entry.name })
    }

    @Test fun periodResultNamesTheWinnersAndWhenAPeriodIsDue() {
        fun person(uid: String, value: PeriodValue, isMe: Boolean = false) = PeriodResult.Person(uid, uid, isMe, value)
        val people = listOf(
            person("zed", PeriodValue.Steps(900)), person("amy", PeriodValue.Steps(500)),
            person("me", PeriodValue.Steps(500), isMe = true), person("off", PeriodValue.NoData), person("idle", PeriodValue.Steps(0)),
        )
        val result = PeriodResult.of("2025-W10", Kind.WEEK, people)!!
        assertEquals(listOf("zed"), result.winnerUids)
        // Rank 2 is shared by amy and me behind zed. Three take part: the NoData entry and the one
        // with 0 steps are not counted.
        assertEquals(listOf(900, 2, 3, false), listOf(result.winnerSteps, result.myRank, result.participants, result.iWon))
        val tie = PeriodResult.of("2025-W10", Kind.WEEK, people.map { if (it.uid == "me") it.copy(value = PeriodValue.Steps(900)) else it })!!
        // With a tie at the top, both uids win, listed as "me" then "zed".
        assertEquals(listOf("me", "zed"), tie.winnerUids)
        assertTrue(tie.iWon)
        // Nobody to beat: no result.
        assertNull(PeriodResult.of("2025-W10", Kind.WEEK, people.take(1) + people.drop(3)))
        // Monday: last month is due from the 1st, last week and yesterday from noon.
        val monday = LocalDate.of(2025, 3, 10)
        // At 11:00 on Monday 10 March, only February is due.
        assertEquals(listOf("2025-02"), PeriodResults.due(monday.atTime(11, 0), emptySet()).map { it.periodId })
        // From noon, with February already handled, ISO week 10 (3 to 9 March) and Sunday 9 March
        // are due.
        assertEquals(listOf("2025-W10", "2025-03-09"), PeriodResults.due(monday.atTime(12, 0), setOf("2025-02")).map { it.periodId })
    }

    @Test fun finishedPeriodsAreSavedOnceAndAWonWeekIsAnnounced() = runBlocking {
        val me = "$run-me"
        val pal = "$run-pal"
        repo(me).sendRequest(pal)
        // Accepting makes me and pal friends, so each can read the other's published results.
        repo(pal).acceptRequest(me)
        val myDb = db(me)
        val palDb = db(pal)
        val lastWeek = DAY.minusWeeks(1)
        // DAY minus one week is Wednesday 5 March, inside week W10.
        myDb.dailyStepsDao().upsert(DailyStepsEntity(lastWeek, 9000, 0, 9000, 0, 0))
        palDb.dailyStepsDao().upsert(DailyStepsEntity(lastWeek, 4000, 0, 4000, 0, 0))
        // Pal publishes first so that my check finds pal's steps for the week.
        publisher(pal, palDb).publishAll()

        val announced = mutableListOf<FriendResultEntity>()
        // The display name is "Me", announcements go into the list, the other callback is ignored,
        // and now is 13:00 on DAY, past noon, so yesterday and last week are due.
        val results = FriendResults(
            context, me, myDb.friendResultDao(), repo(me), publisher(me, myDb), totals(myDb),
            { "Me" }, { announced += it }, { _, _ -> }, now = { DAY.atTime(13, 0) },
        )
        results.check()
        // The second check must not save or announce anything again: one result per kind is
        // expected.
        results.check()
        val saved = myDb.friendResultDao().all().associateBy { it.kind }
        // Yesterday 2025-03-11, last week W10 and last month February are each saved once.
        assertEquals(setOf("2025-03-11", "2025-W10", "2025-02"), saved.values.map { it.periodId }.toSet())
        val week = saved.getValue("WEEK")
        assertEquals(listOf("Me"), week.names)
        assertEquals(listOf(9000, 1, 2), listOf(week.winnerSteps, week.myRank, week.participants))
        // Nobody has steps yesterday, yet the day is still saved with zero participants.
        assertEquals(0, saved.getValue("DAY").participants)
        // Only the won week is announced, once across both checks.
        assertEquals(listOf("2025-W10"), announced.map { it.periodId })
        assertEquals(listOf("2025-W10"), myDb.friendResultDao().observeUnseen().first().map { it.periodId })
    }

    private fun totals(db: AppDatabase) =
        ActivityTotalsRepository(db.cardioDao(), db.workoutDao(), db.dailyStepsDao(), db.userProfileDao(), db.stepBucketDao())

    private fun publisher(uid: String, db: AppDatabase) =
        FriendPublisher(context, uid, repo(uid), db.userProfileDao(), db.dailyStreakDao(), db.xpDao(), totals(db)) { DAY }

    /**
     * Usernames come from the run prefix so they are fresh in the shared store.
     */
    @Test fun usernameIsClaimedOnceAndFreedWhenChanged() = runBlocking {
        val name = "n$run"
        val ann = "$run-ann"
        val ben = "$run-ben"
        // The claim trims surrounding spaces, and lookup returns the name in the form it was
        // claimed, upper case.
        assertEquals(UsernameClaims.Result.CLAIMED, claims.claim(ann, " ${name.uppercase()} "))
        // The same name in another case counts as taken.
        assertEquals(UsernameClaims.Result.TAKEN, claims.claim(ben, name))
        assertEquals(ann to name.uppercase(), claims.lookup(name))
        // A space inside the name makes it INVALID.
        assertEquals(UsernameClaims.Result.INVALID, claims.claim(ben, "no spaces"))
        // Changing to a new name releases the old one for anybody.
        assertEquals(UsernameClaims.Result.CLAIMED, claims.claim(ann, "${name}x", previous = name))
        assertNull(claims.lookup(name))
        assertEquals(UsernameClaims.Result.CLAIMED, claims.claim(ben, name))
        assertEquals(FoundUser(ben, name), repo(ann).findByUsername(name))
        // Searching for your own username finds nobody.
        assertNull(repo(ben).findByUsername(name))
    }

    @Test fun requestSentAndAcceptedMakesFriendsOnBothSides() = runBlocking {
        val (ann, ben, cy) = listOf("ann", "ben", "cy").map { "$run-$it" }
        assertEquals(SendOutcome.REQUEST, repo(ann).sendRequest(ben))
        assertEquals(SendOutcome.ALREADY_SENT, repo(ann).sendRequest(ben))
        // The repeated send leaves just one incoming request.
        assertEquals(listOf(ann), repo(ben).incomingRequestsOnce().map { it.from })

        val accepting = repo(ben)
        val created = mutableListOf<String>()
        accepting.onFriendshipCreated = { created += it }
        assertTrue(accepting.acceptRequest(ann))
        // The callback fires once, with the pair id of the two users.
        assertEquals(listOf(FriendIds.pairId(ann, ben)), created)
        assertEquals(setOf(ben), repo(ann).friendIds())
        assertEquals(setOf(ann), repo(ben).friendIds())
        assertTrue(repo(ben).incomingRequestsOnce().isEmpty())
        assertEquals(listOf(ben), repo(ann).observeFriends().first().map { it.uid })
        assertEquals(SendOutcome.ALREADY_FRIENDS, repo(ann).sendRequest(ben))
        // Asking someone who already asked you makes you friends at once.
        repo(cy).sendRequest(ann)
        // cy had already asked ann, so ann's request turns straight into a friendship.
        assertEquals(SendOutcome.BECOME_FRIENDS, repo(ann).sendRequest(cy))
        assertEquals(setOf(ben, cy), repo(ann).friendIds())
    }

    @Test fun overtakesToastAtMostThreeTimesADay() {
        // The preferences file is per run, so the daily count starts at zero.
        val overtakes = Overtakes(PrefsDayCounter(context.getSharedPreferences("friends_overtakes_$run", Context.MODE_PRIVATE)))
        val now = 10_000_000L
        fun pass(day: LocalDate, steps: Int): String? {
            val pal = Overtakes.Friend("pal", "Pal", steps, now)
            // Pal leads with one step more than me.
            overtakes.update(day, steps - 1, listOf(pal), now) // Pal leads
            return overtakes.update(day, steps + 1, listOf(pal), now) // then I pass Pal
        }
        // Five passes on the same day, at 1000 to 5000 steps.
        val toasts = (1..5).map { pass(DAY, it * 1000) }
        assertEquals(listOf("You passed Pal! You're 1st today"), toasts.take(3).distinct())
        // The 4th and 5th passes on that day produce no toast.
        assertEquals(listOf(null, null), toasts.drop(3))
        // On the next day the count starts again.
        assertEquals("You passed Pal! You're 1st today", pass(DAY.plusDays(1), 1000))
    }

    private companion object {
        /**
         * Yesterday is 11 March, last week is W10, and last month is February.
         */
        val DAY: LocalDate = LocalDate.of(2025, 3, 12) // a Wednesday
    }
}
