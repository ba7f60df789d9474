package com.obdero.fitnessapp.auth

import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException

/**
 * message is null only for Cancelled, so callers can treat a null message as "show nothing".
 */
sealed class AuthError(val message: String?) {

    // Wrong email or password; also used for unknown users so the message
    // doesn't reveal which of the two was wrong
    data object WrongCredentials :
        AuthError("Wrong email or password. No password yet? Continue with Google, then set one in Profile.")

    /**
     * Reached through FirebaseAuthUserCollisionException, whatever its error code.
     */
    data object EmailInUse :
        AuthError("This email is already used by another account.")

    // the chosen Google account isn't the one this user signed in with
    data object DifferentAccount :
        AuthError("That's a different Google account. Pick the one you signed in with.")

    // password sign-in isn't enabled for the project
    data object PasswordSignInOff :
        AuthError("Password sign-in isn't available right now. Continue with Google.")

    /**
     * Mapped from FirebaseNetworkException and also from a generic FirebaseAuthException carrying
     * ERROR_NETWORK_REQUEST_FAILED.
     */
    data object Network :
        AuthError("No internet connection. Check it and try again.")

    data object TooManyAttempts :
        AuthError("Too many attempts. Wait a few minutes, then try again.")

    data object RecentLoginRequired :
        AuthError("For your security, confirm it's you first.")

    data object WeakPassword :
        AuthError("That password is too easy to guess. Try a longer one.")

    data object InvalidEmail :
        AuthError("Enter a valid email address.")

    // tried adding a password while the account already has one
    data object PasswordAlreadySet :
        AuthError("This account already has a password.")

    /**
     * Only produced by an invalid-user exception with ERROR_USER_DISABLED.
     */
    data object AccountDisabled :
        AuthError("This account has been disabled.")

    /**
     * Covers every GetCredentialException except cancellation, which has to match first to become
     * Cancelled.
     */
    data object GoogleFailed :
        AuthError("Couldn't sign in with Google. Try again.")

    // user dismissed the Google picker, so there's no message to show
    data object Cancelled :
        AuthError(null)

    /**
     * Fallback for unmapped FirebaseAuthException codes and any other throwable, including the
     * IllegalStateException thrown by GoogleSignInManager.
     */
    data object Unknown :
        AuthError("Something went wrong. Try again.")

    /**
     * ERROR_USER_MISMATCH is matched in both the invalid-user branch and the generic
     * FirebaseAuthException branch. Either exception type therefore yields DifferentAccount.
     */
    companion object {
        // exception -> error. Subtypes must come before their parents
        // (e.g. the specific FirebaseAuth exceptions before
        // FirebaseAuthException). Unmapped error codes of invalid-user and
        // invalid-credentials errors fall back to WrongCredentials, other
        // unmapped errors to Unknown
        fun from(e: Throwable): AuthError = when (e) {
            is NoGoogleAccount -> WrongCredentials
            is GetCredentialCancellationException -> Cancelled
            is GetCredentialException -> GoogleFailed
            is FirebaseNetworkException -> Network
            is FirebaseTooManyRequestsException -> TooManyAttempts
            is FirebaseAuthRecentLoginRequiredException -> RecentLoginRequired
            is FirebaseAuthWeakPasswordException -> WeakPassword
            is FirebaseAuthUserCollisionException -> EmailInUse
            is FirebaseAuthInvalidUserException -> when (e.errorCode) {
                "ERROR_USER_DISABLED" -> AccountDisabled
                "ERROR_USER_MISMATCH" -> DifferentAccount
                else -> WrongCredentials
            }
            is FirebaseAuthInvalidCredentialsException -> when (e.errorCode) {
                "ERROR_INVALID_EMAIL" -> InvalidEmail
                else -> WrongCredentials
            }
            is FirebaseAuthException -> when (e.errorCode) {
                "ERROR_PROVIDER_ALREADY_LINKED" -> PasswordAlreadySet
                "ERROR_OPERATION_NOT_ALLOWED" -> PasswordSignInOff
                "ERROR_NETWORK_REQUEST_FAILED" -> Network
                "ERROR_TOO_MANY_REQUESTS" -> TooManyAttempts
                "ERROR_USER_MISMATCH" -> DifferentAccount
                else -> Unknown
            }
            else -> Unknown
        }
    }
}
