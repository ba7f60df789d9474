package com.obdero.fitnessapp.whatsnew

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Real [SeenVersionStore] backed by the `whats_new` SharedPreferences file,
 * holding the `last_seen_version_code` integer.
 *
 * Reads are read-through: [lastSeenVersionCode] re-reads the prefs on every
 * access rather than caching, so the store never holds a stale version-code in
 * memory while the real file says otherwise.
 */
class PrefsSeenVersionStore(context: Context) : SeenVersionStore {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * contains() is checked first so a missing key reads as null rather than the getInt default of
     * 0.
     */
    override var lastSeenVersionCode: Int?
        get() = if (prefs.contains(KEY)) prefs.getInt(KEY, 0) else null
        set(value) {
            // commit = true writes synchronously, so the stamp is on disk before the setter
            // returns.
            prefs.edit(commit = true) {
                if (value == null) remove(KEY) else putInt(KEY, value)
            }
        }

    private companion object {
        const val PREFS = "whats_new"
        const val KEY = "last_seen_version_code"
    }
}
