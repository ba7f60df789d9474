package com.obdero.fitnessapp.ui.auth

/** Neutral copy shown after any reset submit (no account enumeration). */
const val RESET_SENT_MESSAGE = "If this email has a TheODU account, we've sent a reset link."

/**
 * Private to this file, so other files can declare their own TAG.
 */
private const val TAG = "SignInViewModel"
