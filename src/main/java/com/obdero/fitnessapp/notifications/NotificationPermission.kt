package com.obdero.fitnessapp.notifications

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

/**
 * The POST_NOTIFICATIONS runtime permission on Android 13+, and whether the
 * app has already asked for it.
 */
object NotificationPermission {

    /**
     * These are kept in their own preferences file, so clearing app data resets the asked flag and
     * shouldAsk can return true again.
     */
    private const val PREFS = "notification_permission"
    private const val KEY_ASKED = "asked"

    /** True on < API 33, where there is no runtime dialog to answer. */
    fun granted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

    /**
     * True when the prompt should appear: the permission is missing *and*
     * has not been asked yet.
     */
    fun shouldAsk(context: Context): Boolean = !granted(context) && !asked(context)

    /** True once the prompt has been marked as asked. */
    fun asked(context: Context): Boolean = prefs(context).getBoolean(KEY_ASKED, false)

    /** Remember that the prompt was asked. */
    fun markAsked(context: Context) {
        // The write happens in the background, but asked() in this process sees the new value
        // immediately.
        prefs(context).edit().putBoolean(KEY_ASKED, true).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
