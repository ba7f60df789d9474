package com.obdero.fitnessapp.ui.streak

import android.content.Context

private object FillPlayed {
    /**
     * Returns -1 until mark has stored a day.
     */
    fun day(context: Context): Long = prefs(context).getLong("filledDay", -1L)

    fun mark(
        context: Context,
        day: Long,
    ) {
        prefs(context).edit().putLong("filledDay", day).apply()
    }
}
