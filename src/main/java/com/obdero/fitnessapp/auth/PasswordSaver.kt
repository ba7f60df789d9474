/*
 * Asks Credential Manager to store an email and password pair as a best-effort step. The suspend
 * call returns normally whether the user accepts, declines or the save fails, so callers need no
 * error handling around it.
 */
package com.obdero.fitnessapp.auth

import android.content.Context
import android.util.Log
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException

object PasswordSaver {

    private const val TAG = "PasswordSaver"

    suspend fun offerToSave(activityContext: Context, email: String, password: String) {
        try {
            val credentialManager = CredentialManager.create(activityContext)
            val request = CreatePasswordRequest(id=email, password = password)
            credentialManager.createCredential(activityContext, request)
        } catch (e: CreateCredentialCancellationException) {
            // user declined to save; nothing to do
        } catch (e: CreateCredentialException) {
            // Only the error type is logged, never the email or password.
            Log.w(TAG, "Couldn't save the password: ${e.type}")
        }
    }
}
