/*
 * Signs the app out of the platform credential store by sending a default clear request through a
 * CredentialManager built from the application on each call.
 */
package com.obdero.fitnessapp

import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager

// Clears the app's stored credential state.
internal class ClearCredentialState(private val application: FitnessApplication) {
    suspend operator fun invoke() {
        // A new CredentialManager is created on every call, and a default clear request is sent.
        CredentialManager.create(application).clearCredentialState(ClearCredentialStateRequest())
    }
}
