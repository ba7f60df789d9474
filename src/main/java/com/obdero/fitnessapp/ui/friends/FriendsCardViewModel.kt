/*
 * Builds the state for a steps leaderboard card by combining the signed-in user's own entry,
 * friends' synced snapshots, the count of incoming friend requests and a periodic clock. Every
 * emission from any source rebuilds the friend entries. When the user's own steps are known, it
 * feeds them to the session's overtake tracker, then ranks rows through Leaderboard.cardRows. The
 * result is exposed as a shared StateFlow that starts from a default FriendsCardState.
 */
package com.obdero.fitnessapp.ui.friends

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.friends.LeaderboardEntry
import com.obdero.fitnessapp.friends.Leaderboard
import com.obdero.fitnessapp.friends.Overtakes
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.goal.qualifiedToday
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Backs the friends steps leaderboard card. Rankings are you-vs-friends
 * only. Stays subscribed briefly after the screen is left.
 */
class FriendsCardViewModel(session: UserSession) : ViewModel() {

    /**
     * Emits null until a profile exists, and the card still renders without the user's own row.
     */
    private val me = combine(
        session.userProfileRepository.observeProfile(),
        session.levelRepository.observe(),
        session.goalRepository.observeStreak(),
        session.activityTotalsRepository.totals.map { it.stepsOn(LocalDate.now()) },
    ) { profile, level, streak, steps ->
        val p = profile ?: return@combine null
        // One timestamp is shared by both streak calls so the day count and the today flag agree.
        val now = System.currentTimeMillis()
        // The user's own entry has no stepsUpdatedAt, unlike friends' snapshots.
        LeaderboardEntry(
            uid = session.uid,
            name = p.fullName,
            username = p.username,
            photoJpeg = p.photoJpeg,
            frameId = level.frame?.name,
            level = level.level,
            streak = activeStreakDays(streak, now),
            streakTodayDone = qualifiedToday(streak, now),
            steps = steps,
            stepsUpdatedAt = null,
            isMe = true,
        )
    }

    // The time-dependent facts (activity flips, silence grows) don't emit
    // from any flow, so a slow ticker drives re-derivation.
    private val ticker = flow {
        // Runs only while collected, because delay is cancellable when the StateFlow stops
        // sharing.
        while (true) {
            emit(System.currentTimeMillis())
            delay(TICK_MS)
        }
    }

    /**
     * combine produces nothing until every source has emitted once, so the initial
     * FriendsCardState shows until then. After catch substitutes a fallback the failed source
     * completes, and combine keeps reusing that last value.
     */
    val state: StateFlow<FriendsCardState> = combine(
        session.friends.observeFriends().catch { emit(emptyList()) },
        session.friends.observeIncomingRequests().map { it.size }.catch { emit(0) },
        me,
        ticker,
    ) { friends, pending, self, now ->
        // Friends' synced snapshots as leaderboard entries.
        val entries = buildList {
            for (f in friends) {
                val p = f.profile
                // The name falls back in order: a non-blank displayName, then the username, then
                // "Friend". For example, a displayName of "  " with username "sam" gives "sam".
                add(LeaderboardEntry(
                    uid = f.uid,
                    name = p?.displayName?.takeIf { it.isNotBlank() } ?: p?.username ?: "Friend",
                    username = p?.username.orEmpty(),
                    photoJpeg = p?.photoJpeg,
                    frameId = p?.frameId,
                    level = p?.level ?: 1,
                    streak = p?.streak ?: 0,
                    streakTodayDone = p?.streakTodayDone ?: false,
                    steps = f.todaySteps,
                    stepsUpdatedAt = f.stepsUpdatedAt,
                    isMe = false,
                    streakAsOf = p?.streakAsOf,
                ))
            }
        }
        // Track overtakes while the card is live, once my own steps are known.
        if (self?.steps != null) session.overtakes.feed(
            today = LocalDate.now(),
            mySteps = self.steps,
            friends = entries.map { Overtakes.Friend(it.uid, it.name, it.steps, it.stepsUpdatedAt) },
            now = now,
        )
        // Taken from the raw friends list, so this is true even when cardRows yields no friend
        // rows.
        val anyFriends = friends.isNotEmpty()
        FriendsCardState(
            loading = false,
            hasFriends = anyFriends,
            rows = Leaderboard.cardRows(self, entries),
            incomingRequests = pending,
            now = now,
            today = LocalDate.now(),
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        FriendsCardState(),
    )

    companion object {
        /** Milliseconds between re-evaluations of the "now" facts. */
        private const val TICK_MS = 30_000L

        fun factory(session: UserSession): ViewModelProvider.Factory =
            viewModelFactory { initializer { FriendsCardViewModel(session) } }
    }
}
