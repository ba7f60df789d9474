/*
 * Persists the chosen leaderboard period as its enum name in private "friends_ui" preferences; get
 * returns TODAY when nothing is stored or the stored name matches no Period constant.
 */
package com.obdero.fitnessapp.ui.friends

import android.content.Context
import android.content.SharedPreferences

import com.obdero.fitnessapp.friends.Period

/** Persisted selected leaderboard period. */
object FriendsChip {
    private const val KEY = "period"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("friends_ui", Context.MODE_PRIVATE)

    /** Persisted period, default TODAY. */
    fun get(context: Context): Period =
        prefs(context).getString(KEY, null)
            ?.let { runCatching { Period.valueOf(it) }.getOrNull() }
            ?: Period.TODAY

    /** Persist the selected period. */
    fun set(context: Context, period: Period) {
        // apply() writes to disk asynchronously, but a following get already reads the new value.
        prefs(context).edit().putString(KEY, period.name).apply()
    }
}
