package com.obdero.fitnessapp.friends

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Two facts kept against the username, in one prefs file per account:
 *
 *  - [KEY_CLAIMED] — has the username been registered in the global
 *    collection yet?
 *  - [KEY_NEEDS_NEW] — should the user be asked to pick a new username?
 *    Saving a new name clears it. */
class UsernameStatus(context: Context, uid: String) {

    /**
     * A file per uid keeps one account's flags from carrying over to another on the same device.
     */
    private val prefs = context.getSharedPreferences("friends_$uid", Context.MODE_PRIVATE)

    private val _needsNewUsername = MutableStateFlow(prefs.getBoolean(KEY_NEEDS_NEW, false))
    val needsNewUsername = _needsNewUsername.asStateFlow()

    val claimed: Boolean get() = prefs.getBoolean(KEY_CLAIMED, false)

    fun markClaimed() {
        // commit() writes synchronously, so the prefs are saved before the flow changes.
        prefs.edit().putBoolean(KEY_CLAIMED, true).putBoolean(KEY_NEEDS_NEW, false).commit()
        _needsNewUsername.value = false
    }

    /** Marks the claim step done and asks the user for a new name. */
    fun askForNewName() {
        // Claimed is set as well, so the claim step is not attempted again.
        prefs.edit().putBoolean(KEY_CLAIMED, true).putBoolean(KEY_NEEDS_NEW, true).commit()
        _needsNewUsername.value = true
    }

    fun dismissPrompt() {
        prefs.edit().putBoolean(KEY_NEEDS_NEW, false).commit()
        _needsNewUsername.value = false
    }

    private companion object {
        const val KEY_CLAIMED = "username_claimed"
        const val KEY_NEEDS_NEW = "username_needs_new"
    }
}
