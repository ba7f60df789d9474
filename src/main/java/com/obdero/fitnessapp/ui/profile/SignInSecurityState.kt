package com.obdero.fitnessapp.ui.profile

import com.obdero.fitnessapp.auth.SignInAccount

/**
 * What the user may do in the "Sign-in & security" section.
 * Derived from [SignInAccount] via [of].
 */
data class SignInSecurityState(
    val googleEmail: String? = null,
    val hasGoogle: Boolean = false,
    val hasPassword: Boolean = false,
) {
    /** Offer "Set a password" for a Google account with an email and no password yet. */
    val canSetPassword: Boolean get() = hasGoogle && !hasPassword && googleEmail != null

    /** Changing the password is offered once a password exists. */
    val canChangePassword: Boolean get() = hasPassword

    /** Removing the password is only offered when a Google identity is attached. */
    val canRemovePassword: Boolean get() = hasPassword && hasGoogle

    companion object {
        /**
         * A null account yields the defaults, so all three action flags are false. A Google
         * account with an email and no password enables only canSetPassword.
         */
        fun of(account: SignInAccount?): SignInSecurityState =
            if (account == null) SignInSecurityState()
            else SignInSecurityState(
                googleEmail = account.googleEmail,
                hasGoogle = account.hasGoogle,
                hasPassword = account.hasPassword,
            )
    }
}
