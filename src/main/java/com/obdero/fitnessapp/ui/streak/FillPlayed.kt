/*
 * Persists one day value in private preferences: mark saves it and day reads it back.
 */
package com.obdero.fitnessapp.ui.streak

import android.content.Context

internal object FillPlayed {
    /**
     * -1 means nothing has been marked yet.
     */
    fun day(context: Context): Long = prefs(context).getLong("filledDay", -1L)

    fun mark(
        context: Context,
        day: Long,
    ) {
        prefs(context).edit().putLong("filledDay", day).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences("streak_pill", Context.MODE_PRIVATE)
}
