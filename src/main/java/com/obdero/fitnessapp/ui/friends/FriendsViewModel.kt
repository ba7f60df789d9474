/*
 * Keeps the friends screen's state for one signed-in session: the friend list, incoming and
 * outgoing requests, invite code, username lookup and the period board. The friend and request
 * flows from the repository are each caught on their own and then combined into `state`. `state`,
 * the device-side data in `mine`, the per-period friend totals and the local `_ui` flags feed
 * `board`, and that feeds `ui`. User actions go through `act`, which runs one at a time behind the
 * `busy` flag and puts the returned text in `message`. `find` reads `state.value`, so its status
 * labels depend on which lists have loaded.
 */
package com.obdero.fitnessapp.ui.friends

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.data.DailyStreak
import com.obdero.fitnessapp.data.UserProfile
import com.obdero.fitnessapp.friends.FoundUser
import com.obdero.fitnessapp.friends.FriendIds
import com.obdero.fitnessapp.friends.FriendMessages
import com.obdero.fitnessapp.friends.FriendsRepository
import com.obdero.fitnessapp.friends.Overtakes
import com.obdero.fitnessapp.friends.Period
import com.obdero.fitnessapp.friends.PublicTotals
import com.obdero.fitnessapp.goal.activeStreakDays
import com.obdero.fitnessapp.goal.qualifiedToday
import com.obdero.fitnessapp.xp.LevelStatus
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * The friend list plus all the state around it: requests, invite code,
 * username search and the friends board. Each source catches its own errors,
 * so one broken source can't take the others down.
 */
class FriendsViewModel(
    private val session: UserSession,
) : ViewModel() {
    /**
     * Repository behind every friend flow and action in this class.
     */
    internal val friends = session.friends

    /** Small UI flags that stay on this device. */
    private val uiPrefs = session.app.getSharedPreferences("friends_ui", Context.MODE_PRIVATE)

    /**
     * Each raw list becomes sorted FriendItem rows. mapLatest drops an unfinished mapping when a
     * newer list arrives.
     */
    private val friendItems = friends.observeFriends()
        .catch(FriendItemsCatch())
        .mapLatest { raw ->
            // Once there are friends, bring back a home card that was hidden
            // while there were none.
            if (raw.isNotEmpty() && session.friendsCardHiddenWhileAlone()) {
                // This check runs on every emission. The card is restored only when the list is
                // non-empty and the session reports it was hidden while alone.
                session.showFriendsCardIfFriends(true)
            }
            raw.map { FriendItem(it.uid, it.profile, it.todaySteps, it.stepsUpdatedAt) }
                .sortedWith(FriendItemsSortedByDescending())
        }

    /**
     * transformLatest cancels the work for an older request list once a newer one arrives; the
     * outgoing flow below works the same way.
     */
    private val incomingRequests = friends.observeIncomingRequests()
        .catch { IncomingRequestsCatch()(this, it) }
        .transformLatest(FromRequestsTransform(this))

    private val outgoingRequests = friends.observeOutgoingRequests()
        .catch { OutgoingRequestsCatch()(this, it) }
        .transformLatest(ToRequestsTransform(this))

    /** Pairs each uid with its public profile. A profile that can't be read
     *  only affects its own row, not the whole list. */
    internal fun withProfiles(uids: List<String>): Flow<List<RequestItem>> =
        if (uids.isEmpty()) {
            // An empty uid list emits one empty list directly, without building a combination over
            // no flows.
            flowOf(emptyList())
        } else {
            // One profile flow per uid, each with its own catch.
            FriendsViewModelWithProfilesCombineFlow(
                uids.map { uid ->
                    FriendsViewModelWithProfilesMapFlow(friends.observePublicProfile(uid), uid)
                        .catch { FriendsViewModelWithProfilesCatch(uid)(this, it) }
                }.toTypedArray(),
            )
        }

    /**
     * combine emits only after all three sources have emitted at least once; until then `state`
     * holds the default FriendsScreenState. WhileSubscribed(5_000) keeps the upstream alive for
     * five seconds after the last collector leaves, so a brief resubscription does not restart it.
     */
    val state: StateFlow<FriendsScreenState> = combine(friendItems, incomingRequests, outgoingRequests) {
            items,
            incoming,
            outgoing,
        ->
        FriendsStateCombine()(items, incoming, outgoing)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FriendsScreenState())

    /**
     * The starting period comes from the stored chip, which selectPeriod writes alongside this
     * flow.
     */
    private val _ui = MutableStateFlow(FriendsUi(period = FriendsChip.get(session.app)))

    /** Everything about you the board needs, read from this device. */
    private val mine = combine(
        session.userProfileRepository.observeProfile(),
        session.levelRepository.observe(),
        session.goalRepository.observeStreak(),
        session.activityTotalsRepository.totals,
    ) { profile, level, streak, totals ->
        val today = LocalDate.now()
        // LocalDate.now() is evaluated only when one of the four sources emits, so today's steps
        // are those of the latest emission's date.
        Mine(profile, level, streak, totals.stepsOn(today), session.friendPublisher.myTotals(totals))
    }

    /** Friends' totals for the selected period; re-fetched only when the
     *  period changes. */
    private val friendTotals = FriendsPeriodFlow(_ui)
        .distinctUntilChanged()
        .transformLatest(PeriodTransform(this))

    /** The board rows for the selected period; also feeds the overtake tracker. */
    private val board = combine(FriendsPeriodFlow(_ui), state, mine, friendTotals) { period, s, m, totals ->
        val rows = FriendsBoard.items(
            period,
            LocalDate.now(),
            session.uid,
            m.profile?.fullName.orEmpty(),
            m.profile?.username.orEmpty(),
            m.profile?.photoJpeg,
            m.level.frame?.name,
            m.level.level,
            activeStreakDays(m.streak, System.currentTimeMillis()),
            qualifiedToday(m.streak, System.currentTimeMillis()),
            m.today,
            m.totals,
            s.friends,
            totals,
            System.currentTimeMillis(),
        )

        // Runs on every board recomputation, which happens whenever the period, the friend lists,
        // your own data or the friend totals change. The name falls back from a non-blank display
        // name to the username, then to "Friend". For example, a display name of "  " with
        // username "runner1" feeds "runner1".
        session.overtakes.feed(
            LocalDate.now(),
            m.today,
            s.friends.map { f ->
                Overtakes.Friend(
                    f.uid,
                    f.profile?.displayName?.takeIf { !it.isBlank() }
                        ?: f.profile?.username ?: "Friend",
                    f.todaySteps,
                    f.stepsUpdatedAt,
                )
            },
            System.currentTimeMillis(),
        )
        // The feed has no effect on the rows; they are returned unchanged.
        rows
    }

    /**
     * `board` is cold and is collected only inside this combine, so both the board and the
     * overtake feed run only while `ui` has subscribers (plus the five-second grace period).
     */
    val ui: StateFlow<FriendsUi> = combine(
        _ui,
        MyUsernameFlow(session.userProfileRepository.observeProfile()),
        ShowOnHomeFlow(session.app.settingsRepository.settings),
        board,
    ) { ui, username, shown, rows -> FriendsUiCombine()(ui, username, shown, rows) }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FriendsUi())

    /** One-off message shown to the user. */
    var message by mutableStateOf<String?>(null)

    /**
     * A failed fetch is swallowed by runCatching, which leaves inviteCode at its default until
     * resetCode sets one.
     */
    init {
        // Load the invite code once up front
        viewModelScope.launch {
            runCatching { friends.myInviteCode() }.getOrNull()?.let { code ->
                update { it.copy(inviteCode = code) }
            }
        }
    }

    /**
     * A read-then-write of the whole FriendsUi. Each call site copies it and changes only its own
     * fields.
     */
    private fun update(change: (FriendsUi) -> FriendsUi) {
        _ui.value = change(_ui.value)
    }

    /** On the first new connection, shows the privacy notice once. */
    private fun firstConnection() {
        // The key is written with a synchronous commit before the flag is raised, so the notice
        // appears at most once while the preference file keeps the key.
        if (uiPrefs.getBoolean(KEY_PRIVACY_SEEN, false)) return
        uiPrefs.edit().putBoolean(KEY_PRIVACY_SEEN, true).commit()
        update { it.copy(showPrivacy = true) }
    }

    /**
     * Only hides the notice; the stored key stays set.
     */
    fun privacySeen() {
        update { it.copy(showPrivacy = false) }
    }

    /** Runs one action while marked busy, shows its message, and optionally
     *  republishes the friend stats afterwards. */
    private fun act(
        publish: Boolean = true,
        action: suspend () -> String?,
    ) {
        // A second action started while one is running is dropped, not queued.
        if (_ui.value.busy) return
        update { it.copy(busy = true) }
        viewModelScope.launch {
            try {
                message = action()
                // A failed republish is ignored, and the action's message stays.
                if (publish) runCatching { session.friendPublisher.publishAll() }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope does not turn into an error message.
                throw e
            } catch (_: Exception) {
                // Any other exception replaces the message with this connection text, whatever the
                // cause.
                message = "Couldn't reach the server. Check your connection and try again."
            } finally {
                // Clears busy on success, failure and cancellation alike.
                update { it.copy(busy = false) }
            }
        }
    }

    fun selectPeriod(period: Period) {
        // Persisted first, so a new instance starts on the same period.
        FriendsChip.set(session.app, period)
        update { it.copy(period = period) }
    }

    fun clearFind() {
        update { it.copy(findResult = null) }
    }

    /** Looks someone up by exact username. */
    fun find(typed: String) {
        // A local format check runs before any lookup. When it finds a problem, act never runs and
        // busy is untouched.
        FriendIds.usernameProblem(typed)?.let { reason ->
            update { it.copy(findResult = FindResult.Problem(reason)) }
            return
        }
        act(publish = false) {
            // The relationship status comes from the lists already loaded.
            val owner = session.usernameClaims.lookup(typed)
            // owner pairs a uid with a username. A self match leaves hit null, which is why the
            // Self branch is tested first.
            val hit = owner?.first?.takeIf { it != session.uid }?.let { uid -> FoundUser(uid, owner.second) }
            val screen = state.value
            val result =
                when {
                    owner?.first == session.uid -> FindResult.Self
                    hit == null -> FindResult.NotFound
                    // Order matters. A uid found in both outgoing and incoming gets SENT, and one
                    // found among friends gets FRIENDS before either.
                    screen.friends.any { it.uid == hit.uid } ->
                        FindResult.Found(hit.uid, hit.username, FindResult.Status.FRIENDS)
                    screen.outgoing.any { it.uid == hit.uid } ->
                        FindResult.Found(hit.uid, hit.username, FindResult.Status.SENT)
                    screen.incoming.any { it.uid == hit.uid } ->
                        FindResult.Found(hit.uid, hit.username, FindResult.Status.INCOMING)
                    else -> FindResult.Found(hit.uid, hit.username, FindResult.Status.NEW)
                }
            update { it.copy(findResult = result) }
            // Returns null, so the lookup itself shows no message.
            null
        }
    }

    /** Sends a request to a found user and updates the result card; only the
     *  limit case shows a message. */
    fun sendRequest(found: FindResult.Found) {
        // Uses the default publish = true, so friend stats are republished afterwards.
        act {
            val outcome = friends.sendRequest(found.uid)
            val status =
                when (outcome) {
                    FriendIds.SendOutcome.REQUEST,
                    FriendIds.SendOutcome.ALREADY_SENT,
                    -> FindResult.Status.SENT
                    FriendIds.SendOutcome.BECOME_FRIENDS,
                    FriendIds.SendOutcome.ALREADY_FRIENDS,
                    -> FindResult.Status.FRIENDS
                    else -> found.status
                }
            // Only a new request or a new friendship counts as a first connection; ALREADY_*
            // outcomes do not.
            if (outcome == FriendIds.SendOutcome.REQUEST || outcome == FriendIds.SendOutcome.BECOME_FRIENDS) {
                firstConnection()
            }
            update { it.copy(findResult = found.copy(status = status)) }
            // Non-null only for LIMIT, so the other outcomes show no message.
            FriendMessages.send(outcome, found.username).takeIf { outcome == FriendIds.SendOutcome.LIMIT }
        }
    }

    fun accept(uid: String) = act {
        // A false result is reported as the 50-friend limit.
        if (friends.acceptRequest(uid)) {
            firstConnection()
            "You're now friends"
        } else {
            "You've reached 50 friends"
        }
    }

    fun decline(uid: String) = act {
        friends.declineRequest(uid)
        "Request declined"
    }

    fun cancel(uid: String) = act {
        friends.cancelRequest(uid)
        "Request cancelled"
    }

    fun remove(uid: String) = act {
        friends.removeFriend(uid)
        "Friend removed"
    }

    fun clearCodeError() {
        update { it.copy(codeError = null) }
    }

    fun redeem(code: String, onDone: () -> Unit) = act {
        val (result, owner) = friends.redeemInviteWithOwner(code)
        if (result == FriendsRepository.RedeemResult.FRIENDS) {
            firstConnection()
            // onDone runs inside the coroutine, and only on success, before the message is set.
            onDone()
            // When the owner is null, nowFriends receives null instead of a name.
            FriendMessages.nowFriends(owner?.let { friends.displayNameOf(it) })
        } else {
            // Failures are shown under the code field instead of as a message.
            update { it.copy(codeError = FriendMessages.redeem(result)) }
            // Returns null, so a failed code shows only the field error.
            null
        }
    }

    /**
     * Skips republishing stats; only the invite code changes.
     */
    fun resetCode() = act(publish = false) {
        val code = friends.resetInviteCode()
        update { it.copy(inviteCode = code) }
        "New code made. The old one no longer works."
    }

    fun copied() {
        message = "Code copied"
    }

    fun setShowOnHome(shown: Boolean) {
        // Fire-and-forget. The switch itself reaches `ui` through ShowOnHomeFlow over the settings
        // flow.
        viewModelScope.launch { session.setFriendsCardShown(shown) }
    }

    fun clearMyUsernameError() {
        update { it.copy(myUsernameError = null) }
    }

    /** Saves a new username; a problem is shown under the field instead of
     *  closing the dialog. */
    fun changeMyUsername(typed: String, onDone: () -> Unit) = act {
        // pickNewUsername returns a problem text, or null once the name is saved.
        val problem = session.pickNewUsername(typed)
        if (problem != null) {
            update { it.copy(myUsernameError = problem) }
            null
        } else {
            // Closes the dialog only on success. The message quotes the trimmed input, so " ab "
            // reads @ab.
            onDone()
            "Your username is now @${typed.trim()}"
        }
    }

    companion object {
        /**
         * Stored in the "friends_ui" preferences opened above.
         */
        private const val KEY_PRIVACY_SEEN = "privacy_seen"

        /** Builds the view model for the given session. */
        fun factory(session: UserSession): ViewModelProvider.Factory = viewModelFactory {
            // Every instance the factory creates is bound to the same session.
            initializer {
                FriendsViewModel(session)
            }
        }
    }

    /**
     * One snapshot of your own device-side data for the board. `totals` holds what
     * friendPublisher.myTotals produced.
     */
    private data class Mine(
        val profile: UserProfile?,
        val level: LevelStatus,
        val streak: DailyStreak?,
        val today: Int,
        val totals: PublicTotals,
    )
}
