/*
 * Fetches a Google ID token through Credential Manager. The OAuth web client ID is read from a
 * string resource generated at build time, wrapped in a Sign in with Google option, and sent as a
 * credential request. The result is checked to be a Google ID token credential before its token is
 * returned. Setup and result-shape problems surface as IllegalStateException, while picker
 * failures, including cancellation, propagate as GetCredentialException subtypes.
 */
package com.obdero.fitnessapp.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

object GoogleSignInManager {

    // Shows the Sign in with Google picker for the given activity context
    // and returns the chosen account's ID token. Failures, including
    // dismissing the picker or missing config, surface as exceptions
    suspend fun requestGoogleIdToken(activityContext: Context): String {
        // Resolved before anything else, so a missing client ID fails with IllegalStateException
        // before any picker is shown.
        val webClientId = resolveWebClientId(activityContext)

        val googleIdOption = GetSignInWithGoogleOption
            .Builder(webClientId)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        return try {
            val credentialManager = CredentialManager.create(activityContext)
            val result = credentialManager.getCredential(
                context = activityContext,
                request = request
            )
            val credential = result.credential

            // Any other credential type, such as a saved password, raises IllegalStateException
            // here, which AuthError.from maps to Unknown rather than GoogleFailed.
            check(
                credential is CustomCredential &&
                        credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) { "Unexpected credential type returned by Credential Manager" }

            // createFrom parses the credential's data bundle; a malformed bundle throws
            // GoogleIdTokenParsingException, which is rewrapped below, while
            // GetCredentialException subtypes from getCredential pass through untouched.
            GoogleIdTokenCredential.createFrom(credential.data).idToken
        } catch (e: GoogleIdTokenParsingException) {
            throw IllegalStateException("Invalid Google ID token", e)
        }
    }

    private fun resolveWebClientId(context: Context): String {
        // The resource is looked up by name at runtime, so the app still compiles without it; a
        // missing resource yields 0, which check turns into the setup message.
        val resId = context.resources.getIdentifier(
            "default_web_client_id",
            "string",
            context.packageName
        )
        check(resId != 0) {
            "Google Sign-In isn't configured yet: no default_web_client_id " +
                    "resource was generated from google-services.json. " +
                    "Enable Google as a Sign-In provider in the Firebase " +
                    "console (Authentication > Sign-in method), re-download " +
                    "google-services.json into app/, and rebuild."
        }
        return context.getString(resId)
    }
}
