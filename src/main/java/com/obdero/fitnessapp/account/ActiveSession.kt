package com.obdero.fitnessapp.account

/**
 * The phone currently holding the account: {sessionId, phoneId, deviceName,
 * since (epoch millis), revokedBy}.
 */
data class ActiveSession(
    val sessionId: String? = null,
    val phoneId: String? = null,
    val deviceName: String? = null,
    val since: Long? = null,
    val revokedBy: String? = null
) {
    /** True when the session was revoked by an admin. */
    val revokedByAdmin: Boolean get() = revokedBy == ADMIN

    /**
     * Matched exactly, so a null or differently cased revokedBy does not count as an admin
     * revocation.
     */
    companion object {
        const val ADMIN = "admin"
    }
}
