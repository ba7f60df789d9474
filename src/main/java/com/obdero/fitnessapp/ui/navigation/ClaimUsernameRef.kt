package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.UserSession
import com.obdero.fitnessapp.friends.UsernameClaims

// Callable reference to UserSession.claimUsernameAtSetup, used when setting up the profile.
internal class ClaimUsernameRef(private val session: UserSession) : suspend (String) -> UsernameClaims.Result? {
    /**
     * Forwards the username unchanged and returns the session's UsernameClaims.Result as is.
     */
    override suspend fun invoke(username: String) = session.claimUsernameAtSetup(username)
}
