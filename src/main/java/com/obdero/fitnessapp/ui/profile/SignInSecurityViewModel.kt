package com.obdero.fitnessapp.ui.profile

import android.content.Context
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.obdero.fitnessapp.auth.AuthError
import com.obdero.fitnessapp.auth.AuthRepository
import com.obdero.fitnessapp.auth.GoogleSignInManager
import com.obdero.fitnessapp.auth.PasswordSaver

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * State + actions for the "Sign-in & security" screen.
 *
 * The screen renders entirely from [state], which is derived from the
 * repository's live account flow, so a password change re-emits the
 * account without any manual refresh.
 *
 * Every password action (set, change) runs the auth call first and the
 * password save offer after; a failed save does not undo the password
 * change itself.
 */
class SignInSecurityViewModel(
    private val authRepository: AuthRepository,
    private val requestGoogleIdToken: suspend (Context) -> String = GoogleSignInManager::requestGoogleIdToken,
    private val savePassword: suspend (Context, String, String) -> Unit = PasswordSaver::offerToSave,
) : ViewModel() {

    /** Security state derived from the current account, live. */
    val state: StateFlow<SignInSecurityState> = authRepository.account
        .map { SignInSecurityState.of(it) }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            SignInSecurityState.of(authRepository.currentAccount()),
        )

    private val _form = MutableStateFlow(PasswordFormState())

    /** Status of the in-flight (or last) password action. */
    val form: StateFlow<PasswordFormState> = _form

    /** Wipe the form. */
    fun resetForm() {
        _form.value = PasswordFormState()
    }

    fun setPassword(activityContext: Context, password: String, confirm: String) {
        // state.value may still be the initial snapshot when nothing is collecting, so fall back
        // to the repository; with no Google email the call does nothing.
        val email = state.value.googleEmail
            ?: authRepository.currentAccount()?.googleEmail
            ?: return
        if (!validate(password, confirm)) return
        run(successMessage = "Password set. You can now also sign in with $email.") {
            try {
                authRepository.linkPassword(password)
            } catch (cause: Exception) {
                // Cancellation is rethrown before mapping so a cancelled coroutine is never
                // retried or shown as an auth error.
                if (cause is CancellationException) throw cause
                // Linking needs a recent sign-in: re-verify with Google
                // and retry once.
                if (AuthError.from(cause) == AuthError.RecentLoginRequired) {
                    // Only one retry: if re-verification or the second link throws, it propagates
                    // to run and becomes the form error.
                    val token = requestGoogleIdToken(activityContext)
                    authRepository.reauthenticateWithGoogle(token)
                    authRepository.linkPassword(password)
                } else {
                    throw cause
                }
            }
            // The save is offered only after the password is linked; if it throws, run shows an
            // error even though the password is already set.
            savePassword(activityContext, email, password)
        }
    }

    fun changePassword(
        activityContext: Context,
        current: String,
        new: String,
        confirm: String,
    ) {
        val email = authRepository.currentAccount()?.googleEmail ?: return
        // Checked before validate, so this message wins over the new-password errors.
        if (current.isEmpty()) {
            _form.value = PasswordFormState(error = "Enter your current password.")
            return
        }
        if (!validate(new, confirm)) return
        run(successMessage = "Password changed.") {
            authRepository.changePassword(current, new)
            // Same order as setPassword: a failing save reports an error after the change has gone
            // through.
            savePassword(activityContext, email, new)
        }
    }

    fun removePassword() {
        if (!state.value.canRemovePassword) return
        run(successMessage = "Password removed. Sign in with Google from now on.") {
            authRepository.removePassword()
        }
    }

    /** Validation (min 8, match). Sets the form error and
     * returns whether to proceed. */
    private fun validate(password: String, confirm: String): Boolean {
        val error = when {
            password.length < 8 -> "Use at least 8 characters."
            password != confirm -> "The passwords don't match."
            else -> null
        }
        // Always replaces the whole form, clearing any earlier success or error, even when valid.
        _form.value = PasswordFormState(error = error)
        return error == null
    }

    private fun run(successMessage: String, block: suspend () -> Unit) {
        // Busy is set synchronously before launch, so repeat taps while an action runs are
        // dropped.
        if (_form.value.busy) return
        _form.value = PasswordFormState(busy = true)
        viewModelScope.launch {
            _form.value = try {
                block()
                PasswordFormState(done = successMessage)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Only the exception class is logged, keeping the message out of the log.
                Log.w(TAG, "Password change failed: ${cause::class.simpleName}")
                PasswordFormState(
                    error = when (val error = AuthError.from(cause)) {
                        // Wrong current password gets the specific message.
                        AuthError.WrongCredentials -> "That's not your current password."
                        else -> error.message
                    },
                )
            }
        }
    }

    private companion object {
        const val TAG = "SignInSecurity"
    }

    /**
     * Builds with the default token and save functions.
     */
    class Factory(private val authRepository: AuthRepository) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SignInSecurityViewModel(authRepository) as T
    }
}
