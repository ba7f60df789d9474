package com.obdero.fitnessapp.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * The phone's notification categories for TheODU. Android splits the app into
 * channels the user can silence one at a time; these give them five:
 *
 *  - [ACHIEVEMENTS] (default importance): badges unlocked while the app is closed.
 *  - [STREAKS_GOALS] (default importance): today's streak secured, and the
 *    evening warning when it is at risk.
 *  - [FRIENDS] (default importance): incoming friend requests and accepted ones.
 *  - [ACCOUNT] (default importance): signed out because the account was
 *    signed in on another phone.
 *  - [PROGRESS_NUDGES] (low importance): close calls on a badge - silent,
 *    no sound and no vibration.
 *
 * The old single [OLD_ACHIEVEMENTS] channel is deleted on create.
 */
object FitNotificationChannels {

    /**
     * These ids are the keys Android stores each channel and the user's choices under, so renaming
     * one creates a fresh channel with default settings.
     */
    const val ACHIEVEMENTS = "achievement_unlocks"
    const val STREAKS_GOALS = "streaks_goals"
    const val FRIENDS = "friends"
    const val ACCOUNT = "account"
    const val PROGRESS_NUDGES = "progress_nudges"

    // Replaced by the channels above; deleted on create so it no longer
    // shows up in the user's settings.
    private const val OLD_ACHIEVEMENTS = "achievements"

    fun createAll(context: Context) {
        // Channels exist only from API 26; on older versions there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating an existing id again is allowed, but it only updates the name and description;
        // importance and sound stay as first created or as the user set them.
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(
                    ACHIEVEMENTS, "Achievements and levels", NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description =
                        "When you unlock a badge while TheODU is closed. " +
                            "In the app, it's celebrated on screen instead."
                },
                NotificationChannel(
                    STREAKS_GOALS, "Streaks", NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description =
                        "When today's streak is secured, and an evening warning if it's at risk."
                },
                NotificationChannel(
                    FRIENDS, "Friends", NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description =
                        "When someone wants to be your friend, and when they accept your request."
                },
                NotificationChannel(
                    ACCOUNT, "Account", NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description =
                        "When you're signed out because your account was signed in on another phone."
                },
                NotificationChannel(
                    PROGRESS_NUDGES, "Progress nudges", NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "Quiet pings when you're close to unlocking a badge."
                    // Takes effect only when the channel is first created.
                    setSound(null, null)
                    enableVibration(false)
                },
            ),
        )
        // Runs on every call, so a phone that still has the old channel loses it the next time
        // createAll runs.
        manager.deleteNotificationChannel(OLD_ACHIEVEMENTS)
    }
}
