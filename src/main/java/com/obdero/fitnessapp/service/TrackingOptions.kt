package com.obdero.fitnessapp.service

import android.content.Context
import android.content.SharedPreferences

/**
 * Preferences that change how a foreground tracking run behaves.
 */
object TrackingOptions {
    private const val PREFS = "tracking_options"
    private const val KEY_WAKE_LOCK = "wake_lock"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Whether tracking should hold a wake lock; on by default. */
    fun wakeLock(context: Context): Boolean = prefs(context).getBoolean(KEY_WAKE_LOCK, true)

    /**
     * apply() writes asynchronously, but wakeLock() in this process sees the new value at once.
     */
    fun setWakeLock(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_WAKE_LOCK, on).apply()
    }
}
