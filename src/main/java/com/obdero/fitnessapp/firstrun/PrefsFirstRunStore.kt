/*
 * Persists one-time onboarding state in a private SharedPreferences file, as a boolean for the
 * intro and a string set of seen tip ids; every write commits synchronously.
 */
package com.obdero.fitnessapp.firstrun

import android.content.Context
import android.content.SharedPreferences

/**
 * [SharedPreferences][android.content.SharedPreferences]-backed [FirstRunStore]. Writes are
 * committed synchronously.
 */
class PrefsFirstRunStore(context: Context) : FirstRunStore {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    override var introSeen: Boolean
        get() = prefs.getBoolean(KEY_INTRO_SEEN, false)
        set(value) {
            prefs.edit().putBoolean(KEY_INTRO_SEEN, value).commit()
        }

    /**
     * Copies the stored set with toSet rather than returning the preferences' own instance;
     * orEmpty covers a null result.
     */
    override fun getSeenTips(): Set<String> =
        prefs.getStringSet(KEY_SEEN_TIPS, emptySet())?.toSet().orEmpty()

    override fun markTipSeen(id: String) {
        // Stores a new set built from the current one plus id, so marking an already-seen id
        // leaves the contents unchanged.
        prefs.edit().putStringSet(KEY_SEEN_TIPS, getSeenTips() + id).commit()
    }

    override fun clearTips() {
        prefs.edit().remove(KEY_SEEN_TIPS).commit()
    }

    private companion object {
        const val PREFS = "first_run"
        const val KEY_INTRO_SEEN = "intro_seen"
        const val KEY_SEEN_TIPS = "seen_tips"
    }
}
