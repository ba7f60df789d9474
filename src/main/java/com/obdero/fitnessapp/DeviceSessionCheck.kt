package com.obdero.fitnessapp

import com.obdero.fitnessapp.account.SessionTrigger

/**
 * Checks that this install still counts as the signed-in device when the
 * app comes to the foreground.
 *
 * Errors are swallowed (via `runCatching`) so a failed check doesn't abort
 * the rest of the caller's start-up sequence.
 */
internal suspend fun FitnessApplication.checkDeviceSession(uid: String) {
    // The Result is discarded, so the caller cannot tell whether the check succeeded.
    runCatching { deviceSessions.check(uid, SessionTrigger.FOREGROUND) }
}
