package com.obdero.fitnessapp.account

/** What this phone knows about the session it is signed in as. */
data class LocalSession(
    /** The account this session was created for. */
    val uid: String?,
    val sessionId: String,
    /** True once the server has confirmed this sessionId owns its phone slot. */
    val claimed: Boolean,
    /** When this session was last known to hold the slot, ms epoch. */
    val lastSeenAt: Long = 0L
)
