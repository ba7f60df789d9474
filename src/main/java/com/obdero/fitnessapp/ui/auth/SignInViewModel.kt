package com.obdero.fitnessapp.ui.auth

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obdero.fitnessapp.auth.AuthError
import com.obdero.fitnessapp.auth.AuthRepository
import com.obdero.fitnessapp.auth.GoogleSignInManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Neutral copy shown after any reset submit (no account enumeration). */
const val RESET_SENT_MESSAGE = "If this email has a TheODU account, we've sent a reset link."

/**
 * Private to this file, so other files can declare their own TAG.
 */
private const val TAG = "SignInViewModel"


/**
 * Owns the sign-in screen's state and work: the Google ID token hand-off,
 * the repository call, and the busy/error flags the screen renders.
 * Navigation stays with the caller; the ViewModel only reports the outcome
 * through [afterSignIn].
 */
class SignInViewModel(
    private val authRepository: AuthRepository,
    /** Produces a Google ID token; defaults to [GoogleSignInManager]. */
    private val requestGoogleIdToken: suspend (Context) -> String =
        GoogleSignInManager::requestGoogleIdToken,
    private val afterSignIn: suspend (isNewUser: Boolean) -> Unit = {},
    /** Optional notice for the screen to display; null when there is none. */
    val signedOutNotice: String? = null,
) : ViewModel() {

    /** True while a Google flow is in flight; buttons disable on this. */
    var isSigningIn by mutableStateOf(false)
        private set

    /** True while an email sign-in is in flight; buttons disable on this. */
    var isSigningInWithEmail by mutableStateOf(false)
        private set

    /** Last sign-in error, already mapped to an [AuthError] message, or null. */
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** Form input. */
    var email by mutableStateOf("")
    var password by mutableStateOf("")

    /** True while a reset email is in flight; the reset button disables on this. */
    var isSendingReset by mutableStateOf(false)
        private set

    /** Last reset-flow outcome line (success phrasing is deliberately
     *  non-enumerating - identical text for registered and unregistered
     *  emails), null until a reset is attempted or after [clearReset]. */
    var resetMessage by mutableStateOf<String?>(null)
        private set

    /** Whether [resetMessage] is an error rather than the confirmation line. */
    var resetFailed by mutableStateOf(false)
        private set

    fun signIn(activityContext: Context) {
        // A flow of either kind already in flight blocks a second start. The flag is set before
        // the coroutine launches, so a repeated tap sees busy at once.
        if (busy) return
        isSigningIn = true
        errorMessage = null
        viewModelScope.launch {
            try {
                val idToken = requestGoogleIdToken(activityContext)
                val result = authRepository.signInWithGoogleIdToken(idToken)
                afterSignIn(result.isNewUser)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope, for example when the ViewModel is
                // cleared, is not reported as a sign-in error.
                throw e // preserve structured concurrency
            } catch (e: Exception) {
                Log.e(TAG, "Google sign-in failed", e)
                errorMessage = AuthError.from(e).message
            } finally {
                // Runs on success, failure and cancellation alike, so the busy flag can never stay
                // stuck on.
                isSigningIn = false
            }
        }
    }

    /** True while any sign-in flow is in flight; the form's buttons gate on
     *  this so Google and email work can't double-fire. */
    val busy: Boolean get() = isSigningIn || isSigningInWithEmail

    /**
     * Email/password sign-in. The password is cleared from state once the
     * sign-in succeeds, then [afterSignIn] runs with the result's new-user
     * flag. Only blank input is rejected locally - see [AuthError.InvalidEmail]
     * for the mapped server-side validation.
     */
    fun signInWithEmail() {
        if (busy) return
        errorMessage = null
        // Email is checked with isBlank but password with isEmpty, so a whitespace-only password
        // still goes to the repository.
        if (email.isBlank() || password.isEmpty()) {
            errorMessage = "Enter your email and password."
            return
        }
        // Set only after validation passes, so rejected input never flips the busy state.
        isSigningInWithEmail = true
        viewModelScope.launch {
            try {
                val result = authRepository.signInWithEmail(email, password)
                // Cleared only after the repository succeeds, so a failed attempt keeps the
                // password for a retry. It is also cleared before afterSignIn runs.
                password = ""
                afterSignIn(result.isNewUser)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Email sign-in failed: ${e::class.simpleName}") // class name only - never user input/token/stack content
                errorMessage = AuthError.from(e).message
            } finally {
                isSigningInWithEmail = false
            }
        }
    }

    /**
     * Sends a password-reset email. Blank input never reaches the repository,
     * and the success line is identical to the WrongCredentials outcome, so
     * the reset button cannot be used as an account-existence probe.
     */
    fun sendPasswordReset(resetEmail: String) {
        // Gated only on its own flag, so a reset can be sent while a sign-in is in flight.
        if (isSendingReset) return
        // Clears the previous outcome, so no stale line shows while the new request runs.
        resetMessage = null
        resetFailed = false
        if (resetEmail.isBlank()) {
            // No network call for an empty field - reuse the existing
            // field-validation wording.
            resetMessage = AuthError.InvalidEmail.message
            resetFailed = true
            return
        }
        isSendingReset = true
        viewModelScope.launch {
            try {
                authRepository.sendPasswordReset(resetEmail)
                resetMessage = "If this email has a TheODU account, we've sent a reset link."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Password reset failed: ${e::class.simpleName}")
                val error = AuthError.from(e)
                // The reset outcome must not reveal whether an account exists, so WrongCredentials
                // gets the same confirmation line as a success and leaves resetFailed false.
                if (error == AuthError.WrongCredentials) {
                    // Show the confirmation text so registered/unregistered
                    // emails are indistinguishable.
                    resetMessage = "If this email has a TheODU account, we've sent a reset link."
                } else {
                    resetMessage = error.message
                    resetFailed = true
                }
            } finally {
                // Cleared in finally, so the reset button re-enables after an error or
                // cancellation too.
                isSendingReset = false
            }
        }
    }

    /** Clears the reset outcome line. */
    fun clearReset() {
        resetMessage = null
        resetFailed = false
    }

    /**
     * Builds a [SignInViewModel] with the default Google token producer and
     * the given repository, callback and notice.
     */
    class Factory(
        private val authRepository: AuthRepository,
        private val afterSignIn: suspend (Boolean) -> Unit,
        private val signedOutNotice: String?,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return SignInViewModel(
                authRepository = authRepository,
                afterSignIn = afterSignIn,
                signedOutNotice = signedOutNotice,
            ) as T
        }
    }

    private companion object {
        const val TAG = "SignInViewModel"
    }
}
