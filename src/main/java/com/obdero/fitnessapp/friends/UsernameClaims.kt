package com.obdero.fitnessapp.friends

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/** `usernames/{key}` — the global claim registry, so that a username key is
 *  held by at most one account. Claims run in a transaction, so of two
 *  accounts claiming the same key only one wins. */
class UsernameClaims(private val firestore: FirebaseFirestore) {

    enum class Result { CLAIMED, TAKEN, INVALID }

    private fun ref(key: String) = firestore.collection(USERNAMES).document(key)

    /**
     * Take [typed] for [uid], releasing [previous] if it is held by the same
     * account. Atomic. A [previous] this account does NOT own is left alone.
     */
    suspend fun claim(uid: String, typed: String, previous: String? = null): Result {
        // Invalid input returns before any server call.
        if (FriendIds.usernameProblem(typed) != null) return Result.INVALID
        val key = FriendIds.usernameKey(typed)
        // Only a valid previous name with a different key is released.
        val previousKey = previous
            ?.takeIf { FriendIds.usernameProblem(it) == null }
            ?.let { FriendIds.usernameKey(it) }
            ?.takeIf { it != key }
        // Both documents are read before any write, as a Firestore transaction requires.
        return firestore.runTransaction { tx ->
            val owner = tx.get(ref(key)).getString(UID)
            // The previous owner is read inside the transaction, so a name someone else took
            // meanwhile is not deleted.
            val previousOwner = previousKey?.let { tx.get(ref(it)).getString(UID) }
            when {
                // Held by another account: bail before any write.
                owner != null && owner != uid -> return@runTransaction Result.TAKEN

                // Write only when untaken; a claim already held by this account is left as is.
                owner == null -> tx.set(
                    ref(key),
                    mapOf(UID to uid, DISPLAY to typed.trim(), CREATED_AT to FieldValue.serverTimestamp())
                )
            }
            // This also runs when the new key was already held by this account, so a retried claim
            // still releases the old name.
            if (previousKey != null && previousOwner == uid) tx.delete(ref(previousKey))
            Result.CLAIMED
        }.await()
    }

    /** The owner's uid and display name for [typed], or null if it is free or invalid. */
    suspend fun lookup(typed: String): Pair<String, String>? {
        if (FriendIds.usernameProblem(typed) != null) return null
        val doc = ref(FriendIds.usernameKey(typed)).get().await()
        val uid = doc.getString(UID) ?: return null
        // An owner document without a display name shows the trimmed input instead.
        return uid to (doc.getString(DISPLAY) ?: typed.trim())
    }

    /** Free a username. Only frees what [uid] owns, so a stale value must not
     *  erase whoever has since taken the name. */
    suspend fun release(uid: String, typed: String) {
        if (FriendIds.usernameProblem(typed) != null) return
        val doc = ref(FriendIds.usernameKey(typed)).get().await()
        if (doc.getString(UID) != uid) return
        doc.reference.delete().await()
    }

    companion object {
        const val USERNAMES = "usernames"
        private const val UID = "uid"
        private const val DISPLAY = "display"
        private const val CREATED_AT = "createdAt"
    }
}
