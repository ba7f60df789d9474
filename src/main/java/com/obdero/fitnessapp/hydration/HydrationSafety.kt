package com.obdero.fitnessapp.hydration

import android.content.Context
import java.time.LocalDate

/**
 * Safety message about drinking a lot of water in a short time, with a
 * once-per-day gate stored in shared preferences.
 */
object HydrationSafety {
    const val MESSAGE: String =
        "That's a lot in an hour. Your kidneys can only clear about 1 litre an hour; spread it out."

    private const val PREFS = "hydration_safety"
    private const val KEY_DAY = "shown_on"

    /** True the first time it's called on a given local day, false after that. */
    fun claimToday(context: Context, today: LocalDate = LocalDate.now()): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getString(KEY_DAY, null)
        // Dates compare as LocalDate.toString() text. A missing value or one from another day lets
        // today claim.
        if (last == today.toString()) return false
        // apply() writes in the background but updates the in-memory prefs at once, so a second
        // call today returns false.
        prefs.edit().putString(KEY_DAY, today.toString()).apply()
        return true
    }
}
