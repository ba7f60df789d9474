// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), a sign-in service that
// isn't served or rebuilt here: a plain in-memory account list that lets the app's own sign-in code
// run. A Google ID token names its account by its text: "ada@example.com", or "Ada <ada@example.com>"
// to give a display name too; the first sign-in with an email creates that account (a new uid,
// isNewUser true). Passwords linked to an account are checked as Firebase would, failing with the
// exceptions in FirebaseAuthException.kt. Accounts live until the process ends. Calls the app awaits
// return real play-services Tasks, already complete. Auth-state listeners are called on the main
// thread, as Firebase calls them.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {
    private val users = HashMap<String, FirebaseUser>() // by email
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    /** Called on the main thread once added, then on every sign-in and sign-out. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        main.post { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = task {
        val (user, isNew) = synchronized(this) {
            // A Google credential is accepted without any token check, unlike Firebase, which
            // verifies the Google ID token.
            if (credential.provider == GoogleAuthProvider.PROVIDER_ID) {
                checkEmail(credential.email, "ERROR_INVALID_CREDENTIAL")
                val found = users[credential.email]
                val user = found ?: FirebaseUser(this, newUid(), credential.email, credential.displayName)
                users[user.email] = user
                user.providers += GoogleAuthProvider.PROVIDER_ID
                user to (found == null)
            } else {
                checkEmail(credential.email, "ERROR_INVALID_EMAIL")
                val user = users[credential.email]
                    ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user with this email.")
                user.checkPassword(credential.password)
                user to false
            }
        }
        user.lastSignInAt = System.currentTimeMillis()
        currentUser = user
        notifyListeners()
        AuthResult(user, AdditionalUserInfo(isNew))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signInWithCredential(EmailAuthProvider.getCredential(email, password))

    /** No mail is sent; an unknown or malformed address fails as Firebase's would. */
    fun sendPasswordResetEmail(email: String): Task<Void?> = task {
        checkEmail(email.lowercase(), "ERROR_INVALID_EMAIL")
        synchronized(this) { users[email.lowercase()] }
            ?: throw FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", "There is no user with this email.")
        null
    }

    fun signOut() {
        if (currentUser == null) return
        currentUser = null
        notifyListeners()
    }

    internal fun emailOwner(email: String): FirebaseUser? = synchronized(this) { users[email] }

    internal fun remove(user: FirebaseUser) {
        synchronized(this) { users.remove(user.email) }
        if (currentUser === user) signOut()
    }

    private fun notifyListeners() = listeners.forEach { main.post { it.onAuthStateChanged(this) } }

    private fun checkEmail(email: String, code: String) {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            throw FirebaseAuthInvalidCredentialsException(code, "The email address is badly formatted.")
        }
    }

    /**
     * This gives 28 hex characters from a random UUID, while Firebase uids are 28 characters drawn
     * from letters of both cases and digits.
     */
    private fun newUid() = UUID.randomUUID().toString().replace("-", "").take(28)

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult internal constructor(val user: FirebaseUser?, val additionalUserInfo: AdditionalUserInfo?)

class AdditionalUserInfo internal constructor(val isNewUser: Boolean)

/** What a sign-in method proves: the account's email, and the password for the password method. */
class AuthCredential internal constructor(
    internal val provider: String,
    internal val email: String,
    internal val password: String?,
    internal val displayName: String? = null,
)

object GoogleAuthProvider {
    const val PROVIDER_ID = "google.com"

    /** [idToken] is "email" or "Name <email>" (see the top of this file). */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential {
        val token = idToken.orEmpty().trim()
        val named = token.endsWith(">") && "<" in token
        val email = if (named) token.substringAfterLast('<').dropLast(1) else token
        val name = if (named) token.substringBeforeLast('<').trim().ifEmpty { null } else null
        return AuthCredential(PROVIDER_ID, email.trim().lowercase(), null, name)
    }
}

object EmailAuthProvider {
    const val PROVIDER_ID = "password"

    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential =
        AuthCredential(PROVIDER_ID, email.trim().lowercase(), password)
}

/** A Task already complete with [block]'s result, or failed with what it threw. */
internal inline fun <T> task(block: () -> T): Task<T> =
    try {
        Tasks.forResult(block())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
