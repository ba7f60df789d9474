/*
 * Guards the account summary write: the session is fetched at call time and compared by uid, so a
 * uid that no longer matches the signed-in account writes nothing.
 */
package com.obdero.fitnessapp

/** Writes the account summary if the signed-in session belongs to the given uid. */
internal class WriteAccountSummaryIfCurrent(private val application: FitnessApplication) {
    suspend operator fun invoke(uid: String) {
        val session = application.signedInSession()
        // Without a signed-in session, or when the uids differ, nothing is written.
        if (session != null && session.uid == uid) session.writeAccountSummary()
    }
}
