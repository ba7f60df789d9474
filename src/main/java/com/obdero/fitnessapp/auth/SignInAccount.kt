package com.obdero.fitnessapp.auth

/** What sign-in method(s) are attached to an account. */
data class SignInAccount(
    /** The account's Google address, or null if Google isn't linked. */
    val googleEmail: String?,
    val providers: Set<String>,
) {
    val hasGoogle: Boolean get() = GOOGLE in providers
    val hasPassword: Boolean get() = PASSWORD in providers

    /**
     * Firebase provider id strings; hasGoogle and hasPassword match these exact values in
     * providers.
     */
    companion object {
        const val GOOGLE = "google.com"
        const val PASSWORD = "password"
    }
}
