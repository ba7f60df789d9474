package com.obdero.fitnessapp.sync

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Pure heuristic for "should the sync layer pull missing cloud documents down?".
 *
 * The check is bounded by a timeout, and any failure or timeout
 * conservatively resolves to "restore".
 */
object RestoreDecision {

    /** Upper bound for the cloud-data probe. */
    const val CHECK_TIMEOUT_MS = 8_000L

    /**
     * @param isNewUser true when the account was created moments ago — a brand
     *   new user can never have cloud data, so no query is needed at all.
     * @param hasCloudData probe for an already-populated cloud account.
     * @return true if a restore of missing collections should be attempted.
     */
    suspend fun needsRestore(
        isNewUser: Boolean,
        hasCloudData: suspend () -> Boolean
    ): Boolean {
        // A brand-new account skips the probe entirely; hasCloudData is never called.
        if (isNewUser) return false
        // Timeout or error => assume the account has cloud data and restore.
        return try {
            // The probe returns a non-null Boolean, so null here means only the 8-second timeout
            // expired.
            withTimeoutOrNull(CHECK_TIMEOUT_MS) { hasCloudData() } ?: true
        } catch (e: CancellationException) {
            // Structured concurrency: never swallow cancellation.
            throw e
        } catch (e: Exception) {
            // Any other probe failure also resolves to restoring.
            true
        }
    }
}
