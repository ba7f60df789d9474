package com.obdero.fitnessapp.notifications

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers which notifications the app has already sent, so a post is
 * at-most-once even when it is checked more than once.
 *
 * Two kinds of memory, two shapes:
 *  - achievement *nudges* → set of ids, which can be cleared again;
 *  - the streak notifications ("secured" and "at risk") → the last day
 *    start each was sent for.
 *
 * Stored device-locally in shared preferences.
 */
class NotificationState(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Check-then-write in these methods must not interleave, but the lock belongs to this
     * instance, so two instances do not block each other.
     */
    @Synchronized
    fun isNudged(achievementId: Long): Boolean = nudgedIds().contains(achievementId.toString())

    /** @return true if the nudge is new - the caller should post it. */
    @Synchronized
    fun markNudged(achievementId: Long): Boolean {
        val ids = nudgedIds()
        if (achievementId.toString() in ids) return false
        // Writes a new set rather than changing the one read back, e.g. {"3"} plus 7 stores
        // {"3","7"}.
        prefs.edit().putStringSet(KEY_NUDGED, ids + achievementId.toString()).apply()
        return true
    }

    /** Forget the nudge for [achievementId]. */
    @Synchronized
    fun clearNudged(achievementId: Long) {
        val ids = nudgedIds()
        if (achievementId.toString() !in ids) return
        prefs.edit().putStringSet(KEY_NUDGED, ids - achievementId.toString()).apply()
    }

    /** @return true if [dayStart] has not been announced yet - post the notification. */
    @Synchronized
    fun claimStreakSecured(dayStart: Long): Boolean = claimDay(KEY_SECURED_DAY, dayStart)

    /** @return true if [dayStart] has not been warned about yet - post the notification. */
    @Synchronized
    fun claimStreakAtRisk(dayStart: Long): Boolean = claimDay(KEY_AT_RISK_DAY, dayStart)

    private fun claimDay(key: String, dayStart: Long): Boolean {
        // Long.MIN_VALUE means nothing has been claimed yet. Only equality is checked: with day X
        // stored, claiming X returns false, and claiming any other day, even an earlier one,
        // returns true and stores it.
        if (prefs.getLong(key, Long.MIN_VALUE) == dayStart) return false
        prefs.edit().putLong(key, dayStart).apply()
        return true
    }

    /**
     * The set returned by shared preferences must not be modified, so it is copied here; the
     * non-null default makes the !! hold.
     */
    private fun nudgedIds(): Set<String> =
        prefs.getStringSet(KEY_NUDGED, emptySet())!!.toSet()

    companion object {
        const val PREFS_NAME = "notification_state"
        private const val KEY_NUDGED = "nudged_achievement_ids"
        private const val KEY_SECURED_DAY = "streak_secured_day"
        private const val KEY_AT_RISK_DAY = "streak_at_risk_day"
    }
}
