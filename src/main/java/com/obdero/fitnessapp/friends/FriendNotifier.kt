package com.obdero.fitnessapp.friends

import android.content.Context
import android.content.SharedPreferences

/**
 * Push-notification seam for friend requests & connections.
 *
 * Deliberately a **seen-id set**: every pending request and every established friendship
 * gets a key, and "current set minus what I've seen" is what gets announced.
 *
 * - the set lives in per-user SharedPreferences, so an item already recorded is never
 *   announced twice, whichever caller runs the check;
 * - friendships created by THIS device can be marked seen up front via [madeHere];
 * - a baseline guard on the very first check silently swallows everything visible at
 *   that moment, so existing friends are never announced.
 *
 * Posts through a callback rather than constructing a notification itself, so the message
 * format stays in [FriendMessages].
 *
 * @param context used only to open the per-user `SharedPreferences` seen-id set.
 * @param uid namespaces the set so switching accounts on one device never carries one user's
 *   "seen" across to another.
 * @param friends the social layer — [FriendsRepository.incomingRequestsOnce] and
 *   [FriendsRepository.friendshipsOnce] are the one-shot reads [check] diffs against the
 *   seen-id set.
 * @param enabled asked on every check pass, after the seen set has been updated.
 * @param post receives the formatted body lines for one check pass.
 */
class FriendNotifier(
  context: Context,
  uid: String,
  private val friends: FriendsRepository,
  private val enabled: suspend () -> Boolean,
  private val post: (List<String>) -> Unit,
) {
  private val prefs: SharedPreferences =
    context.getSharedPreferences("friends_notified_$uid", Context.MODE_PRIVATE)

  private val seen: Set<String>
    get() = prefs.getStringSet(KEY_SEEN, emptySet()).orEmpty().toSet()

  private fun remember(ids: Collection<String>, baseline: Boolean) {
    // The union keeps keys unique; an id recorded twice stays a single entry.
    val edit = prefs.edit().putStringSet(KEY_SEEN, seen + ids)
    if (baseline) edit.putBoolean(KEY_BASELINE, true)
    // The write is synchronous, so ids are stored before anything is posted.
    edit.commit()
  }

  /**
   * Marks a pair id this device just created a friendship for as seen, so a later [check]
   * never announces it.
   */
  fun madeHere(pairId: String) {
    // Passing false leaves the baseline flag untouched, so a first check after this still posts
    // nothing.
    remember(listOf("$FRIENDSHIP$pairId"), false)
  }

  /**
   * One check pass: snapshot current requests + friendships, mark everything unseen as
   * seen, and (once past the first run) post a body line for each request and each
   * friendship the seen set has never contained. Returns nothing; posting goes through
   * the [post] callback handed to the constructor.
   *
   * Marking happens before posting, so a crash between the two skips a notification
   * rather than repeating one.
   */
  suspend fun check() {
    // A request is keyed by sender and creation time; a missing timestamp keys as 0.
    fun key(r: FriendRequest) = "$REQUEST${r.from}:${r.createdAt ?: 0L}"

    val incoming = friends.incomingRequestsOnce()
    val established = friends.friendshipsOnce()
    val already = seen
    // Read the flag before the remember call below sets it, or the first pass would never count as
    // the baseline.
    val baseline = !prefs.getBoolean(KEY_BASELINE, false)

    val freshRequests = incoming.filter { key(it) !in already }
    val freshFriendships = established.filter { "$FRIENDSHIP${it.pairId}" !in already }
    // Always sets the baseline flag, so only the very first pass stays silent.
    remember(
      freshRequests.map { key(it) } + freshFriendships.map { "$FRIENDSHIP${it.pairId}" },
      baseline = true,
    )
    if (baseline) return // first run: record reality, notify about nothing
    if (!enabled()) return // toggle off: stay quiet but keep remembering

    val lines = freshRequests.map { FriendMessages.wantsToBeFriends(nameOf(it.from)) } +
      freshFriendships.map { fs ->
        if (fs.via == "invite") FriendMessages.addedYou(nameOf(fs.other))
        else FriendMessages.acceptedRequest(nameOf(fs.other))
      }
    if (lines.isNotEmpty()) post(lines)
  }

  private suspend fun nameOf(uid: String) = friends.displayNameOf(uid) ?: "Someone"

  private companion object {
    const val KEY_SEEN = "seen"
    const val KEY_BASELINE = "baseline"
    const val REQUEST = "request:"
    const val FRIENDSHIP = "friendship:"
  }
}
