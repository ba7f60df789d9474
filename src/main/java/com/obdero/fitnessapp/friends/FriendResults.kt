package com.obdero.fitnessapp.friends

import android.content.Context
import android.content.SharedPreferences
import com.obdero.fitnessapp.data.FriendResultDao
import com.obdero.fitnessapp.data.FriendResultEntity
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import java.time.LocalDate
import java.time.LocalDateTime

// Saves each finished results period (a day / week / month) once, and fires the win
// notification when a won week or month period is first saved.
//
// Plain-steps rules:
// • DAY     — ranks are saved, but NO win notification.
// • WEEK    — whoever walked the most steps wins.
// • MONTH   — whoever walked the most steps wins.
//
// Friend totals are only fetched if a week or month period actually needs saving; day periods
// read each friend's steps for that day.
class FriendResults(
    context: Context,
    private val uid: String,
    private val dao: FriendResultDao,
    private val friends: FriendsRepository,
    private val publisher: FriendPublisher,
    private val totals: ActivityTotalsRepository,
    private val myName: suspend () -> String,
    private val notifyWin: suspend (FriendResultEntity) -> Unit,
    private val unlock: suspend (familyIds: Set<Long>, silent: Boolean) -> Unit,
    private val ready: suspend () -> Boolean = { true },
    private val now: () -> LocalDateTime = LocalDateTime::now
) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("friends_achievements_$uid", Context.MODE_PRIVATE)

    // Saves any newly-closed periods and re-evaluates which medals the saved wins earn.
    suspend fun check() {
        // When not ready, nothing is seeded, saved or unlocked, so due periods wait for a later
        // call.
        if (!ready()) return

        // The friendship list is read once so the seed, the saved results and the medal pass all
        // see the same friend count.
        val friendships = friends.friendshipsOnce()
        // Seed once per install: friend-count medals (silent) for the friends already here.
        // The flag is written with commit(), synchronously, so an app kill can't lose it.
        if (!prefs.getBoolean(SEEDED, false)) {
            unlock(FriendAchievementRules.byFriendCount(friendships.size), true)
            // The flag is written only after unlock returns, so a failed seed is retried on the
            // next check.
            prefs.edit().putBoolean(SEEDED, true).commit()
        }
        saveDue(friendships)
        // Re-evaluate every medal from the saved history and the current friend count.
        val earned = FriendAchievementRules.earned(dao.all(), friendships.size)
        // This runs after saveDue so that wins saved in this pass already count toward medals.
        unlock(earned, false)
    }

    // Live-reads only the friend-count medals — enough to notice a new friendship in real time.
    // Skipped (full check instead) until the seed has run.
    suspend fun checkFriendCount() {
        if (!ready() || !prefs.getBoolean(SEEDED, false)) {
            // check() also performs the seed, so the full path runs until the flag exists.
            check()
            return
        }
        val friendships = friends.friendshipsOnce()
        unlock(FriendAchievementRules.byFriendCount(friendships.size), false)
    }

    // Figures out which finished periods haven't been saved yet and records them — saving each
    // once, and firing the win notification only the first time it lands.
    private suspend fun saveDue(friendships: List<FriendsRepository.FriendshipInfo>) {
        val at = now()
        val due = PeriodResults.due(at, dao.savedIds().toSet())
        // With no friends nothing is saved, so these periods stay due and are recorded once a
        // friendship exists.
        if (due.isEmpty() || friendships.isEmpty()) return

        val friendIds = friendships.map { it.other }
        // If two friendships share the same other uid, the later createdAt wins.
        val since = friendships.associate { it.other to it.createdAt }
        val today = at.toLocalDate()

        // My totals are read once; friends' totals only when a week or month period is due.
        val current = totals.current()
        val mine = publisher.myTotals(current)
        val theirs: Map<String, PublicTotals?> = if (due.any { it.kind != PeriodResult.Kind.DAY }) {
            friendIds.associateWith { friends.totalsOnce(it) }
        } else emptyMap()
        // A friend whose display name is missing is shown as "A friend", so getValue below always
        // finds an entry.
        val displayNames = friendIds.associateWith { friends.displayNameOf(it) ?: "A friend" }
        val myDisplayName = myName()

        // Each period is inserted on its own, so if one fails, the earlier ones stay saved and the
        // rest stay due.
        for (d in due) {
            val people: List<PeriodResult.Person> = when (d.kind) {
                PeriodResult.Kind.DAY -> {
                    // Day period ids must be ISO dates such as 2024-03-05, or parse throws.
                    val date = LocalDate.parse(d.periodId)
                    val mySteps = current.stepsOn(date)
                    listOf(PeriodResult.Person(uid, myDisplayName, isMe = true, PeriodValue.Steps(mySteps))) +
                        friendIds.map { id ->
                            PeriodResult.Person(id, displayNames.getValue(id), isMe = false, friends.daySteps(id, date))
                        }
                }
                PeriodResult.Kind.WEEK -> {
                    // The week before the current one.
                    listOf(PeriodResult.Person(uid, myDisplayName, isMe = true, PeriodSteps.lastWeek(mine, today))) +
                        friendIds.map { id ->
                            PeriodResult.Person(id, displayNames.getValue(id), isMe = false,
                                PeriodSteps.lastWeek(theirs[id], today))
                        }
                }
                PeriodResult.Kind.MONTH -> {
                    // The month before the current one.
                    listOf(PeriodResult.Person(uid, myDisplayName, isMe = true, PeriodSteps.lastMonth(mine, today))) +
                        friendIds.map { id ->
                            PeriodResult.Person(id, displayNames.getValue(id), isMe = false,
                                PeriodSteps.lastMonth(theirs[id], today))
                        }
                }
            }
            // The result can be null, which is why the blank entity below exists.
            val result = PeriodResult.of(d.periodId, d.kind, people)

            // Standing is computed for every kind, daily rows included.
            val standing = AchievementStanding.of(
                d.kind, people, since, AchievementStanding.periodStart(d.kind, d.periodId)
            )

            // Saved even when nobody walked anything yet (result == null, winner fields blank) —
            // that's what marks the period as saved so it isn't due again.
            val entity = result?.let { toEntity(it) } ?: FriendResultEntity(
                periodId = d.periodId, kind = d.kind.name,
                winnerUids = "", winnerNames = "", winnerSteps = 0, myRank = null,
                participants = 0, iWon = false, createdAt = System.currentTimeMillis()
            )
            // The standing fields overwrite both kinds of entity, so blank periods still record a
            // standing.
            val toStore = entity.copy(
                achParticipants = standing.participants,
                achRank = standing.myRank, achWon = standing.won, achLast = standing.last
            )

            // -1 means the period was already saved, so it is notified only once.
            val newlySaved = dao.insert(toStore) != -1L
            // Day results get no win notification (only week/month crown someone).
            if (newlySaved && result?.iWon == true && d.kind != PeriodResult.Kind.DAY) notifyWin(toStore)
        }
    }

    private fun toEntity(result: PeriodResult) = FriendResultEntity(
        periodId = result.periodId,
        kind = result.kind.name,
        winnerUids = result.winnerUids.joinToString(","),
        // Winner names are joined with a control char so a display name can't contain it.
        winnerNames = result.winnerNames.joinToString("\u001F"),
        winnerSteps = result.winnerSteps,
        myRank = result.myRank,
        participants = result.participants,
        iWon = result.iWon,
        createdAt = System.currentTimeMillis()
    )

    // The key lives in a per-uid prefs file, so each account on the device is seeded separately.
    private companion object {
        const val SEEDED = "seeded"
    }
}
