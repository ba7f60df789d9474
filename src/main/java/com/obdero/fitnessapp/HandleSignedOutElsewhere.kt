package com.obdero.fitnessapp

import com.obdero.fitnessapp.account.ActiveSession

/** Called when this account's session is reported as signed out from elsewhere. */
internal class HandleSignedOutElsewhere(private val application: FitnessApplication) {
    /**
     * The session is passed through unchanged, and signedOutElsewhere's result is returned.
     */
    suspend operator fun invoke(active: ActiveSession) = application.signedOutElsewhere(active)
}
