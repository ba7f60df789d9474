package com.obdero.fitnessapp

/** Runs the friend count check; any failure is swallowed. */
private suspend fun UserSession.checkFriendCountSafely() {
    // The result is discarded, so callers never see a failure.
    runCatching { friendResults.checkFriendCount() }
}
