// Stand-in for Firebase Authentication's signed-in user (com.google.firebase:firebase-auth): one
// account of the in-memory list in FirebaseAuth.kt, with its linked sign-in methods and password.
// As on Firebase, linking, changing the password and deleting need a sign-in or re-authentication
// within the last 5 minutes, and a password needs 6 characters or more.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task

class FirebaseUser internal constructor(
    private val auth: FirebaseAuth,
    val uid: String,
    val email: String,
    val displayName: String?,
) {
    internal val providers = linkedSetOf<String>()
    private var password: String? = null

    @Volatile
    internal var lastSignInAt = 0L

    val metadata: FirebaseUserMetadata? = FirebaseUserMetadata(System.currentTimeMillis())

    /** Firebase's own "firebase" entry first, then one entry per linked sign-in method. */
    val providerData: List<UserInfo>
        get() = listOf(UserInfo("firebase", email)) + synchronized(this) { providers.map { UserInfo(it, email) } }

    fun linkWithCredential(credential: AuthCredential): Task<AuthResult> = task {
        val owner = auth.emailOwner(credential.email)
        synchronized(this) {
            checkRecentLogin()
            if (credential.provider in providers) {
                throw FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "This sign-in method is already linked.")
            }
            if (owner != null && owner !== this) {
                throw FirebaseAuthUserCollisionException(
                    "ERROR_CREDENTIAL_ALREADY_IN_USE", "This credential is already used by another account.",
                )
            }
            if (credential.provider == EmailAuthProvider.PROVIDER_ID) password = checkStrength(credential.password)
            providers += credential.provider
        }
        AuthResult(this, AdditionalUserInfo(false))
    }

    fun updatePassword(password: String): Task<Void?> = task {
        synchronized(this) {
            checkRecentLogin()
            this.password = checkStrength(password)
            providers += EmailAuthProvider.PROVIDER_ID
        }
        null
    }

    fun unlink(provider: String): Task<AuthResult> = task {
        synchronized(this) {
            if (!providers.remove(provider)) {
                throw FirebaseAuthException("ERROR_NO_SUCH_PROVIDER", "This sign-in method isn't linked.")
            }
            if (provider == EmailAuthProvider.PROVIDER_ID) password = null
        }
        AuthResult(this, AdditionalUserInfo(false))
    }

    fun reauthenticate(credential: AuthCredential): Task<Void?> = task {
        if (credential.email != email) {
            throw FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH", "The credential belongs to another user.")
        }
        // Only a password credential is checked here; a credential of any other sign-in method is
        // accepted on its email alone, where Firebase has that method's provider verify it.
        if (credential.provider == EmailAuthProvider.PROVIDER_ID) checkPassword(credential.password)
        lastSignInAt = System.currentTimeMillis()
        null
    }

    fun delete(): Task<Void?> = task {
        checkRecentLogin()
        auth.remove(this)
        null
    }

    @Synchronized
    internal fun checkPassword(given: String?) {
        if (password == null || given != password) {
            throw FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", "The password is invalid.")
        }
    }

    private fun checkRecentLogin() {
        if (System.currentTimeMillis() - lastSignInAt > RECENT_LOGIN_MS) {
            throw FirebaseAuthRecentLoginRequiredException(
                "ERROR_REQUIRES_RECENT_LOGIN", "This operation requires a recent sign-in.",
            )
        }
    }

    private fun checkStrength(password: String?): String {
        if (password == null || password.length < 6) {
            throw FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", "The password must be 6 characters long or more.")
        }
        return password
    }

    private companion object {
        const val RECENT_LOGIN_MS = 5 * 60_000L
    }
}

class UserInfo internal constructor(val providerId: String, val email: String?)

class FirebaseUserMetadata internal constructor(val creationTimestamp: Long)
