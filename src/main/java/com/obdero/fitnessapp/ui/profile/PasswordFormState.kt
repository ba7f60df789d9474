package com.obdero.fitnessapp.ui.profile

/** State of the form for setting or changing the account's password. */
data class PasswordFormState(
    val busy: Boolean = false,
    val error: String? = null,
    val done: String? = null,
)
