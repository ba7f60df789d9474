package com.obdero.fitnessapp.friends

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Collections
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.tasks.await

/**
 * The friends social layer: friendship docs, the claimed @username, friend request
 * inboxes, reciprocal invites, and reading friends' public stats.
 */
class FriendsRepository(
    private val uid: String,
    private val firestore: FirebaseFirestore,
    private val claims: UsernameClaims,
    private val today: () -> LocalDate = { LocalDate.now() }
) {
    companion object {
        const val PUBLIC_PROFILES = "publicProfiles"
        const val PUBLIC_STATS = "publicStats"
        const val DAYS = "days"
        const val TOTALS = "totals"
        const val CURRENT = "current"
        const val INVITES = "invites"
        const val FRIEND_REQUESTS = "friendRequests"
        const val FRIENDSHIPS = "friendships"
        private const val OWNER_UID = "ownerUid"
        private const val INVITE_CODE = "inviteCode"
        private const val VIA_INVITE = "invite"
        private const val VIA_REQUEST = "request"
    }

    private val friendships
        get() = firestore.collection(FRIENDSHIPS)
    private val requests
        get() = firestore.collection(FRIEND_REQUESTS)
    private val invites
        get() = firestore.collection(INVITES)
    // Holds this user's current invite code under INVITE_CODE.
    private val meta
        get() = firestore.collection("users").document(uid).collection("meta").document("friends")

    fun publicProfile(of: String): DocumentReference =
        firestore.collection(PUBLIC_PROFILES).document(of)

    fun publicDays(of: String): CollectionReference =
        firestore.collection(PUBLIC_STATS).document(of).collection(DAYS)

    // totals: one doc, fixed name
    fun publicTotals(of: String): DocumentReference =
        firestore.collection(PUBLIC_STATS).document(of).collection(TOTALS).document(CURRENT)

    fun observeTotals(of: String): Flow<PublicTotals?> =
        listenDoc(publicTotals(of)) { it?.let(::toTotals) }

    // A missing doc and a failed read both give null.
    suspend fun totalsOnce(of: String): PublicTotals? =
        runCatching { toTotals(publicTotals(of).get().await()) }.getOrNull()

    // ==================================================================
    //  Username search and friend requests
    // ==================================================================

    /** Exact @username lookup. Null if not found or it's yourself. */
    suspend fun findByUsername(username: String): FoundUser? =
        claims.lookup(username)
            ?.takeIf { it.first != uid }
            ?.let { (foundUid, name) -> FoundUser(foundUid, name) }

    /** Send a friend request, or auto-friend when the other side already asked. */
    suspend fun sendRequest(to: String): FriendIds.SendOutcome {
        // The outcome is decided from three reads taken now; a request sent in between is not
        // seen.
        val outcome = FriendIds.sendOutcome(
            me = uid, other = to,
            friends = friendIds(),
            outgoing = outgoingIds(),
            incoming = incomingIds()
        )
        when (outcome) {
            // Uses the same id cancelRequest deletes. declineRequest deletes the same id with the
            // sender first.
            FriendIds.SendOutcome.REQUEST ->
                requests.document(FriendIds.requestId(uid, to)).set(
                    mapOf(
                        "from" to uid,
                        "to" to to,
                        "createdAt" to FieldValue.serverTimestamp()
                    )
                ).await()
            FriendIds.SendOutcome.BECOME_FRIENDS -> befriend(to, via = VIA_REQUEST)
            else -> Unit // no write to make
        }
        return outcome
    }

    /** Cancel an outgoing (still pending) request — the target's inbox entry disappears. */
    suspend fun cancelRequest(to: String) {
        // Deleting a request that no longer exists still succeeds.
        requests.document(FriendIds.requestId(uid, to)).delete().await()
    }

    /** Accept an incoming request: create the friendship, clear both inbox entries. */
    suspend fun acceptRequest(from: String): Boolean {
        // The cap counts friendships that exist at this moment and is checked before any write.
        if (friendIds().size >= FriendIds.MAX_FRIENDS) return false // friend cap
        befriend(from, via = VIA_REQUEST)
        return true
    }

    /** Decline an incoming request (delete my inbox entry). */
    suspend fun declineRequest(from: String) {
        requests.document(FriendIds.requestId(from, uid)).delete().await()
    }

    /** Remove a friend. */
    suspend fun removeFriend(friend: String) {
        friendships.document(FriendIds.pairId(uid, friend)).delete().await()
    }

    /** Create the friendship doc for a mutual relationship, clearing stale requests. */
    private suspend fun befriend(other: String, via: String, inviteCode: String? = null) {
        // Sorted so the stored members list is the same whichever side creates the friendship.
        val data = mutableMapOf<String, Any>(
            "members" to listOf(uid, other).sorted(),
            "createdAt" to FieldValue.serverTimestamp(),
            "via" to via
        )
        if (inviteCode != null) data[INVITE_CODE] = inviteCode
        friendships.document(FriendIds.pairId(uid, other)).set(data).await()
        // Fires only after the friendship write succeeded, and before request cleanup. If set()
        // throws, the callback is not invoked.
        onFriendshipCreated?.invoke(FriendIds.pairId(uid, other))
        // Best-effort: a stale request that is already gone must not fail the friendship.
        runCatching { requests.document(FriendIds.requestId(other, uid)).delete().await() }
        runCatching { requests.document(FriendIds.requestId(uid, other)).delete().await() }
    }

    // ==================================================================
    //  Invite codes — reciprocal: redeeming one friends both ends
    // ==================================================================

    enum class RedeemResult { FRIENDS, ALREADY_FRIENDS, OWN_CODE, NOT_FOUND, LIMIT }

    /** Redeem a code: creates the friendship directly. */
    suspend fun redeemInvite(code: String): RedeemResult = redeemInviteWithOwner(code).first

    /** Redeem + the code owner's uid (null when the code is not found). */
    suspend fun redeemInviteWithOwner(code: String): Pair<RedeemResult, String?> {
        val normalized = code.trim().uppercase()
        // Malformed input gets NOT_FOUND with no Firestore read. Input is trimmed and uppercased
        // first, so " abcd2345 " is checked as "ABCD2345".
        if (normalized.length != FriendIds.INVITE_LENGTH || normalized.any { it !in "ABCDEFGHJKMNPQRSTUVWXYZ23456789" })
            return RedeemResult.NOT_FOUND to null
        val owner = invites.document(normalized).get().await().getString(OWNER_UID)
            ?: return RedeemResult.NOT_FOUND to null
        val friends = friendIds()
        // Order matters. Your own code gives OWN_CODE even at the cap, and an existing friend
        // gives ALREADY_FRIENDS even at the cap. Only a new friendship is refused with LIMIT.
        if (owner == uid) return RedeemResult.OWN_CODE to owner
        if (owner in friends) return RedeemResult.ALREADY_FRIENDS to owner
        if (friends.size >= FriendIds.MAX_FRIENDS) return RedeemResult.LIMIT to owner
        befriend(owner, via = VIA_INVITE, inviteCode = normalized)
        return RedeemResult.FRIENDS to owner
    }

    /** Pair id + other member for one friendship doc. */
    data class FriendshipInfo(
        val pairId: String,
        val other: String,
        val via: String?, // "invite" | "request" | null
        /** Doc-creation time in epoch millis, if known. */
        val createdAt: Long? = null
    )

    /** All my friendships in one read. */
    suspend fun friendshipsOnce(): List<FriendshipInfo> =
        friendships.whereArrayContains("members", uid).get().await().documents.mapNotNull { doc ->
            val other = (doc.get("members") as? List<*>)
                ?.filterIsInstance<String>()?.firstOrNull { it != uid }
                ?: return@mapNotNull null
            FriendshipInfo(
                pairId = doc.id,
                other = other,
                via = doc.getString("via"),
                createdAt = doc.getTimestamp("createdAt")?.toDate()?.time
            )
        }

    /** Incoming requests right now (one-shot). */
    suspend fun incomingRequestsOnce(): List<FriendRequest> =
        requests.whereEqualTo("to", uid).get().await().documents.mapNotNull { doc ->
            toRequest(doc)
        }

    /** One friend's display name — one read, null if unavailable. */
    suspend fun displayNameOf(of: String): String? = runCatching {
        // Falls back to "@username" when displayName is blank. Example: displayName "" and
        // username "sam" give "@sam". If both are blank, or the read fails, the result is null.
        toPublicProfile(publicProfile(of).get().await())
            ?.let { it.displayName.ifBlank { it.username.takeIf(String::isNotBlank)?.let { u -> "@$u" } } }
    }.getOrNull()

    /** My invite code: stored and still mine, else mint one. */
    suspend fun myInviteCode(): String {
        // A stored code is reused only while its lookup doc still names this uid. After a reset or
        // a deleted lookup doc, a new code is minted.
        meta.get().await().getString(INVITE_CODE)?.let { stored ->
            val doc = invites.document(stored).get().await()
            if (doc.getString(OWNER_UID) == uid) return stored // still live and mine
        }
        return newInviteCode()
    }

    /**
     * Kill-switch: delete the current code's lookup doc and mint a
     * fresh one. Friendships made with the old code stay — only the code dies.
     */
    suspend fun resetInviteCode(): String {
        // The new code's lookup doc is written whether or not the old one could be deleted.
        meta.get().await().getString(INVITE_CODE)?.let { old ->
            // The lookup doc may already be gone.
            runCatching { invites.document(old).delete().await() }
        }
        return newInviteCode()
    }

    private suspend fun newInviteCode(): String {
        // Up to 5 random candidates; a candidate is used only when no lookup doc exists for it
        // yet.
        repeat(5) {
            val code = FriendIds.newInviteCode()
            if (!invites.document(code).get().await().exists()) {
                invites.document(code).set(
                    mapOf(OWNER_UID to uid, "createdAt" to FieldValue.serverTimestamp())
                ).await()
                // Written only after the lookup doc exists, so meta never names a code that was
                // not created. set() replaces the whole meta doc.
                meta.set(mapOf(INVITE_CODE to code)).await()
                return code
            }
        }
        // Throws IllegalStateException after 5 taken candidates.
        error("No free invite code") // 5 collisions in a row
    }

    // ==================================================================
    //  Observation
    // ==================================================================

    /** My friends, live. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun observeFriends(): Flow<List<Friend>> =
        listen(friendships.whereArrayContains("members", uid)) { docs ->
            docs.mapNotNull { doc ->
                (doc.get("members") as? List<*>)?.filterIsInstance<String>()?.firstOrNull { it != uid }
            }.sorted()
        }.flatMapLatest { ids ->
            if (ids.isEmpty()) flowOf(emptyList())
            else combine(ids.map { observeFriend(it) }) { it.toList() }
        }

    /** View of one friend: profile (read once) + today's steps mirror (live). */
    internal fun observeFriend(friend: String): Flow<Friend> = combine(
        flow { emit(runCatching { toPublicProfile(publicProfile(friend).get().await()) }.getOrNull()) },
        listenDoc(publicDays(friend).document(today().toString())) {
            // The day doc is picked once, when observeFriend is called, so the listener stays on
            // that date after midnight. A missing doc gives null; steps or updatedAt may each be
            // null on their own.
            if (it != null && it.exists())
                it.getLong("steps")?.toInt() to it.getLong("updatedAt")
            else null
        }
    ) { profile, todayMirror ->
        Friend(
            uid = friend,
            profile = profile,
            todaySteps = todayMirror?.first,
            stepsUpdatedAt = todayMirror?.second
        )
    }

    fun observePublicProfile(of: String): Flow<PublicProfile?> =
        listenDoc(publicProfile(of)) { it?.let(::toPublicProfile) }

    fun observeIncomingRequests(): Flow<List<FriendRequest>> =
        listen(requests.whereEqualTo("to", uid)) { docs -> docs.mapNotNull { toRequest(it) } }

    fun observeOutgoingRequests(): Flow<List<FriendRequest>> =
        listen(requests.whereEqualTo("from", uid)) { docs -> docs.mapNotNull { toRequest(it) } }

    // ==================================================================
    //  One-shot reads
    // ==================================================================

    /** Sum of the friend's mirrored days from this week's Monday to today. */
    suspend fun weekSteps(of: String): Int {
        val today = today()
        var sum = 0
        // Example: on a Wednesday this reads Monday, Tuesday and Wednesday (3 reads); on a Monday
        // only 1. A missing doc or field adds 0, but a failed read throws.
        generateSequence(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))) {
            it.plusDays(1)
        }.takeWhile { it <= today }.forEach { date ->
            sum += publicDays(of).document(date.toString()).get().await().getLong("steps")?.toInt() ?: 0
        }
        return sum
    }

    /** Raw day read; absent doc or failed read = NoData. */
    suspend fun daySteps(of: String, day: LocalDate): PeriodValue =
        runCatching {
            // Both a missing doc and a doc without steps give NoData. Steps(0) only comes from a
            // stored 0.
            publicDays(of).document(day.toString()).get().await()
                .takeIf { it.exists() }?.getLong("steps")?.toInt()
        }.getOrNull()?.let { PeriodValue.Steps(it) } ?: PeriodValue.NoData

    // ==================================================================
    //  Housekeeping
    // ==================================================================

    suspend fun friendIds(): Set<String> =
        friendships.whereArrayContains("members", uid).get().await().documents
            .mapNotNull { doc ->
                (doc.get("members") as? List<*>)?.filterIsInstance<String>()?.firstOrNull { it != uid }
            }.toSet()

    private suspend fun outgoingIds(): Set<String> =
        requests.whereEqualTo("from", uid).get().await().documents
            .mapNotNull { it.getString("to") }.toSet()

    private suspend fun incomingIds(): Set<String> =
        requests.whereEqualTo("to", uid).get().await().documents
            .mapNotNull { it.getString("from") }.toSet()

    /** True if any social doc exists where this uid is involved. */
    suspend fun hasFriendsOrRequests(): Boolean =
        friendships.whereArrayContains("members", uid).limit(1).get().await().isEmpty.not() ||
            requests.whereEqualTo("from", uid).limit(1).get().await().isEmpty.not() ||
            requests.whereEqualTo("to", uid).limit(1).get().await().isEmpty.not()

    /**
     * Social-layer part of "delete everything": my public day mirrors, totals and
     * profile, my claim, my invite code, and every friendship/request doc I'm in.
     */
    suspend fun deleteEverything(username: String?) {
        // Deletes run one by one, so the first failure throws and leaves the later docs in place.
        publicDays(uid).get().await().documents.forEach { it.reference.delete().await() }
        publicTotals(uid).delete().await()
        publicProfile(uid).delete().await()
        // The username claim is released only when a username is passed in.
        username?.let { claims.release(uid, it) }
        // The meta doc is read here and deleted last, so the code is still known at this point.
        meta.get().await().getString(INVITE_CODE)?.let { code ->
            // Only our own lookup doc.
            if (invites.document(code).get().await().getString(OWNER_UID) == uid) {
                invites.document(code).delete().await()
            }
        }
        friendships.whereArrayContains("members", uid).get().await()
            .documents.forEach { it.reference.delete().await() }
        requests.whereEqualTo("from", uid).get().await()
            .documents.forEach { it.reference.delete().await() }
        requests.whereEqualTo("to", uid).get().await()
            .documents.forEach { it.reference.delete().await() }
        meta.delete().await()
    }

    // ==================================================================
    //  Snapshot-listener → Flow bridge. Listeners close on cancellation AND
    //  on close(); a missing doc maps as null (listener errors do too).
    // ==================================================================

    private val registrations: MutableSet<ListenerRegistration> =
        Collections.synchronizedSet(mutableSetOf())

    // Flows may start on other threads and must see close() at once.
    @Volatile
    private var closed = false

    /**
     * Called after a friendship doc exists for `pairId` (request accept or
     * auto-friend, invite redeem).
     */
    var onFriendshipCreated: ((pairId: String) -> Unit)? = null

    private fun <T> listen(query: Query, map: (List<DocumentSnapshot>) -> T): Flow<T> =
        callbackFlow {
            // After close() a new flow completes without emitting and never attaches a listener.
            if (closed) { close(); return@callbackFlow }
            val registration = query.addSnapshotListener { snapshot, error ->
                if (error != null) return@addSnapshotListener // keep last good state
                if (snapshot != null) trySend(map(snapshot.documents))
            }
            registrations += registration
            // Runs on cancellation or channel close. It also drops the registration, so a later
            // close() does not remove it twice.
            awaitClose { registration.remove(); registrations -= registration }
        }

    private fun <T> listenDoc(ref: DocumentReference, map: (DocumentSnapshot?) -> T): Flow<T> =
        callbackFlow {
            if (closed) { close(); return@callbackFlow }
            // Passes null on error, so map cannot tell a failed listen from a missing doc.
            val registration = ref.addSnapshotListener { snapshot, error ->
                trySend(map(if (error != null) null else snapshot))
            }
            registrations += registration
            awaitClose { registration.remove(); registrations -= registration }
        }

    /** Sign-out path: tear down every live listener. */
    fun close() {
        // Set before tearing down, so a flow that starts collecting after this point ends at once
        // instead of registering a listener nothing would remove.
        closed = true
        // Copy the set under its own lock, then remove outside it. Iterating a synchronized set
        // unlocked could throw while awaitClose blocks are removing entries from it concurrently.
        synchronized(registrations) { registrations.toList() }.forEach { it.remove() }
        registrations.clear()
    }

    // ------------------------------------------------------------------

    private fun toRequest(doc: DocumentSnapshot): FriendRequest? {
        val from = doc.getString("from") ?: return null
        val to = doc.getString("to") ?: return null
        return FriendRequest(
            from = from,
            to = to,
            createdAt = doc.getTimestamp("createdAt")?.toDate()?.time
        )
    }

    private fun toTotals(doc: DocumentSnapshot): PublicTotals? {
        if (!doc.exists()) return null
        // Missing numeric fields read as 0. Values beyond Int range wrap when converted with
        // toInt().
        fun int(name: String) = doc.getLong(name)?.toInt() ?: 0
        return PublicTotals(
            weekId = doc.getString("weekId").orEmpty(),
            weekSteps = int("weekSteps"),
            monthId = doc.getString("monthId").orEmpty(),
            monthSteps = int("monthSteps"),
            year = int("year"),
            yearSteps = int("yearSteps"),
            allTimeSteps = int("allTimeSteps"),
            firstDay = doc.getString("firstDay"),
            lastWeekId = doc.getString("lastWeekId").orEmpty(),
            lastWeekSteps = int("lastWeekSteps"),
            lastMonthId = doc.getString("lastMonthId").orEmpty(),
            lastMonthSteps = int("lastMonthSteps"),
            updatedAt = doc.getLong("updatedAt") ?: 0L
        )
    }

    @OptIn(ExperimentalEncodingApi::class)
    private fun toPublicProfile(doc: DocumentSnapshot): PublicProfile? {
        if (!doc.exists()) return null
        return PublicProfile(
            uid = doc.id,
            username = doc.getString("username").orEmpty(),
            displayName = doc.getString("displayName").orEmpty(),
            // base64 on the wire; undecodable data means no photo
            photoJpeg = doc.getString("photoJpeg")?.let {
                // Bad base64 drops only the photo; the profile is still returned.
                runCatching { Base64.decode(it) }.getOrNull()
            },
            level = doc.getLong("level")?.toInt() ?: 1,
            frameId = doc.getString("frameId"),
            streak = doc.getLong("streak")?.toInt() ?: 0,
            streakTodayDone = doc.getBoolean("streakTodayDone") ?: false,
            streakAsOf = doc.getString("streakAsOf"),
            updatedAt = doc.getLong("updatedAt") ?: 0L
        )
    }
}
