package com.obdero.fitnessapp

/**
 * Pushes all local data of the given session and returns the sync engine's
 * result.
 */
internal suspend fun pushEverythingFor(session: UserSession): Boolean =
    session.sync.pushEverything()
