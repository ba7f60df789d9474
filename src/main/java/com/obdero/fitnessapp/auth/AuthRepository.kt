package com.obdero.fitnessapp.auth

import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.tasks.await

/**
 * Thin wrapper over [FirebaseAuth].
 *
 * Sign-in *methods* live in `providerData`. The app's [SignInAccount] is derived from it:
 * the Google email and the set of linked sign-in methods.
 */
class AuthRepository(
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance(),
    /** Called on sign-out to clear saved credential state; a no-op by default. */
    private val clearCredentialState: suspend () -> Unit = {},
) {
    /** Emits the current Firebase user on every auth-state change (sign-in, sign-out). */
    val authState: Flow<FirebaseUser?> = callbackFlow {
        val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
        firebaseAuth.addAuthStateListener(listener)
        // Removes the listener when the collector cancels, so nothing keeps sending after
        // collection ends.
        awaitClose { firebaseAuth.removeAuthStateListener(listener) }
    }

    // `linkWithCredential` / `unlink` mutate `FirebaseUser` in place and don't trigger
    // `AuthStateListener`, so [account] merges in this counter to re-emit after a link/unlink and
    // keep the UI affordances (Link-Google visibility, remove-password enabled) live.
    private val providersChanged = MutableStateFlow(0)

    /** Emits the app-level [SignInAccount] for the signed-in user (null when signed out). */
    val account: Flow<SignInAccount?> = combine(authState, providersChanged) { user, _ ->
        user?.accountOf()
    }

    val currentUser: FirebaseUser? get() = firebaseAuth.currentUser

    /** Snapshot of the current account, for one-shot re-auth / linking flows. */
    fun currentAccount(): SignInAccount? = currentUser?.accountOf()

    private fun FirebaseUser.accountOf(): SignInAccount {
        // The "firebase" entry is dropped because it isn't a sign-in method, and the set removes
        // duplicate provider IDs.
        val methods = providerData.map { it.providerId }.filter { it != FIREBASE_PROVIDER }.toSet()
        // Prefers the email on the Google entry and falls back to the user's primary email, which
        // may be null.
        val googleEmail = providerData.firstOrNull { it.providerId == GoogleAuthProvider.PROVIDER_ID }?.email
            ?: email
        return SignInAccount(googleEmail, methods)
    }

    /** Exchanges a Google ID token for a Firebase session and reports whether the user is new. */
    suspend fun signInWithGoogleIdToken(idToken: String): SignInResult {
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        val result = firebaseAuth.signInWithCredential(credential).await()
        val user = result.user ?: error("Firebase sign-in succeeded but returned no user")
        // A missing `additionalUserInfo` counts as not new.
        return SignInResult(user = user, isNewUser = result.additionalUserInfo?.isNewUser == true)
    }

    /**
     * Signs in with email and password (Firebase `password` provider).
     *
     * @throws [NoGoogleAccount] if the account isn't linked to Google; the user is signed out again.
     */
    @Throws(NoGoogleAccount::class)
    suspend fun signInWithEmail(email: String, password: String): SignInResult {
        // Only the email is trimmed; spaces in the password are kept as typed.
        val result = firebaseAuth.signInWithEmailAndPassword(email.trim(), password).await()
        val user = result.user ?: error("Firebase sign-in succeeded but returned no user")
        // Email sign-in only succeeds for accounts that also have Google linked; the session is
        // signed out before throwing, so a rejected login leaves no one signed in.
        if (!user.accountOf().hasGoogle) {
            firebaseAuth.signOut()
            throw NoGoogleAccount()
        }
        return SignInResult(user = user, isNewUser = result.additionalUserInfo?.isNewUser == true)
    }

    // ── Auth methods (link/unlink each provider) ───────────────────────────
    // Link/unlink mutate `FirebaseUser` but don't emit on `AuthStateListener`, so bump the
    // `providersChanged` counter after each mutation to re-emit `account` and refresh the UI.

    /**
     * Links a password to the signed-in account's Google email (adds the `password` provider).
     */
    suspend fun linkPassword(password: String) {
        val user = signedIn()
        // The password credential reuses the Google email, so both sign-in methods share one
        // address.
        val email = currentAccount()?.googleEmail ?: error("The signed-in account has no email")
        user.linkWithCredential(EmailAuthProvider.getCredential(email, password)).await()
        // Bumped only after the link succeeds; if the await throws, the counter and the emitted
        // account stay unchanged.
        providersChanged.value += 1
    }

    /** Changes the password, re-authenticating with [current] first. */
    suspend fun changePassword(current: String, newPassword: String) {
        // Re-authentication must succeed first; if it throws, the password is never updated.
        reauthenticateWithPassword(current)
        signedIn().updatePassword(newPassword).await()
    }

    /** Removes the password sign-in method. Only allowed alongside Google (can't lock yourself out). */
    suspend fun removePassword() {
        val account = currentAccount()
        // A null account means no one is signed in, which is also rejected here.
        if (account == null || !account.hasGoogle) {
            error("Can't remove the password: it's the only way to sign in")
        }
        signedIn().unlink(EmailAuthProvider.PROVIDER_ID).await()
        providersChanged.value += 1
    }

    /** Sends a Firebase password-reset email to [email]. */
    suspend fun sendPasswordReset(email: String) {
        firebaseAuth.sendPasswordResetEmail(email.trim()).await()
    }

    /** Re-verifies the current session with a Google ID token. */
    suspend fun reauthenticateWithGoogle(idToken: String) {
        signedIn().reauthenticate(GoogleAuthProvider.getCredential(idToken, null)).await()
    }

    /** Re-verifies the current session with the account password. */
    suspend fun reauthenticateWithPassword(password: String) {
        val email = currentAccount()?.googleEmail ?: error("The signed-in account has no email")
        signedIn().reauthenticate(EmailAuthProvider.getCredential(email, password)).await()
    }

    /** Deletes the signed-in Firebase account. */
    suspend fun deleteUser() {
        signedIn().delete().await()
    }

    /** Signs out of Firebase and clears the saved credential state. */
    suspend fun signOut() {
        firebaseAuth.signOut()
        // The Firebase session is already cleared, so a failure here can't undo the sign-out.
        runCatching { clearCredentialState() } // best-effort; failures are ignored
    }

    private fun signedIn(): FirebaseUser = currentUser ?: error("Not signed in")

    private companion object {
        /** `UserInfo.providerId` of Firebase's own entry in `providerData`; not a sign-in method. */
        const val FIREBASE_PROVIDER = "firebase"
    }
}
