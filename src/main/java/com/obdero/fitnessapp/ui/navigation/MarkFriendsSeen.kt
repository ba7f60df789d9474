package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.UserSession

/** Mark the given friend results as seen. */
private suspend fun markFriendsSeen(session: UserSession?, ids: List<String>) {
    // Any null link (session, db or dao) skips the update silently.
    session?.db?.friendResultDao()?.markSeen(ids)
}
