package com.obdero.fitnessapp

import android.content.Context
import com.obdero.fitnessapp.account.ActiveSession
import com.obdero.fitnessapp.account.signedOutMessage

/**
 * Stores a notice explaining why this install was just signed out. It is
 * persisted in shared preferences so it survives the process being killed.
 */
internal fun FitnessApplication.showSignedOutNotice(active: ActiveSession) {
    val message = signedOutMessage(active)
    // apply() writes to disk asynchronously; a newer notice overwrites the previous one because
    // both use the same key.
    getSharedPreferences("signed_out_notice", Context.MODE_PRIVATE)
        .edit().putString("message", message).apply()
    // Only post a system notification when the app is in the background.
    if (!appInForeground()) notifier.signedOutElsewhere(message)
}
