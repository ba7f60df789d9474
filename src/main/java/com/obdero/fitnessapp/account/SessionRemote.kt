package com.obdero.fitnessapp.account

/**
 * Talks to the server-side session record of an account.
 *
 * [snapshot] and [listen] hand over raw snapshots and never interpret them;
 * deciding what they mean is left to the caller.
 */
interface SessionRemote {
    suspend fun snapshot(uid: String): SessionSnapshot
    fun listen(uid: String, onChange: (SessionSnapshot) -> Unit): () -> Unit
    /**
     * Slots are keyed by phoneId; claim and release also name the sessionId that owns the slot.
     */
    suspend fun claim(uid: String, phoneId: String, sessionId: String)
    suspend fun touch(uid: String, phoneId: String)
    suspend fun release(uid: String, phoneId: String, sessionId: String)
}
