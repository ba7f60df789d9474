/*
 * Shadows the platform CredentialManager so that every request is answered at once on the caller's
 * executor. A sign-in request returns a Google ID token credential made from the account text, or
 * a user-cancelled error when no account is set. Save and clear requests always succeed. The
 * account is held in a static field: a test sets it before triggering sign-in, and it stays set
 * for later tests in the same JVM until it is reset.
 */
package com.obdero.fitnessapp

import android.content.Context
import android.credentials.ClearCredentialStateException
import android.credentials.ClearCredentialStateRequest
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Plays the credential provider's part, which Robolectric lacks: the platform's Credential Manager
 * answers a sign-in request with a Google ID token credential for [account] (the Firebase Auth
 * stand-in reads the account from the token: "Ada Lovelace <ada@example.com>"), or as a dismissed
 * picker when no account is chosen. A password the app offers to save is saved, as when the user
 * taps Save. Everything after the token is the app's own code.
 */
@Implements(CredentialManager::class)
class GoogleAccountPicker {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        // The account is read once, when the request arrives, so a change made afterwards does not
        // alter this answer.
        val token = account
        // The answer goes through the executor the caller passed, so the callback runs on the
        // thread the app chose.
        executor.execute {
            if (token == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "No account chosen"))
            } else {
                // The account text serves as both the credential id and the token itself; the
                // app's sign-in code takes the account back out of the token.
                val google = GoogleIdTokenCredential.Builder().setId(token).setIdToken(token).build()
                // Wraps the library credential's type and data bundle in a platform Credential,
                // the form a platform response carries.
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }

    @Implementation
    fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        // An empty response bundle is returned for every save, and no error path exists.
        executor.execute { callback.onResult(CreateCredentialResponse(Bundle())) }
    }

    @Implementation
    fun clearCredentialState(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<Void, ClearCredentialStateException>,
    ) {
        // Clearing always completes with a null result, so signing out never receives an error
        // from here.
        executor.execute { callback.onResult(null) }
    }

    /**
     * Static, so the test and the shadow instance that Robolectric makes share one value; while it
     * is null, getCredential reports a cancelled picker.
     */
    companion object {
        /** The Google account the picker hands over, as its ID token's text. */
        @JvmStatic var account: String? = null
    }
}
