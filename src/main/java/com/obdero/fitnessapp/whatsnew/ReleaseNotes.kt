/*
 * Holds the user-facing release notes as a list ordered newest first, and looks one up by version
 * code. WhatsNew uses this list by default and does its own lookup with the same first-match rule.
 */
package com.obdero.fitnessapp.whatsnew

/**
 * The registry of user-facing release notes, newest first.
 */
object ReleaseNotes {
    /**
     * Lookups take the first entry whose versionCode matches, so a repeated versionCode further
     * down is never returned. A build with no entry here (for example code 4) gets a null note,
     * which WhatsNewPolicy turns into a silent MARK_SEEN.
     */
    val all = listOf(
        ReleaseNote(
            versionCode = 3,
            versionName = "1.2",
            bullets = listOf(
                "Add friends by username or with an invite code",
                "A friends leaderboard on Home ranks today's steps, you included",
                "See your friends' streaks and this week's steps",
                "Usernames are now unique, so friends can find you",
            ),
        ),
        ReleaseNote(
            versionCode = 2,
            versionName = "1.1",
            bullets = listOf(
                "A streak saver now comes back after 5 goal days instead of 7",
                "Sundays are optional: rest, or do a workout to add to your streak",
                "Level rewards are collected automatically, no claiming needed",
                "The sign-in screen explains how email sign-in works",
            ),
        ),
    )

    /** The note for the given [versionCode], or null if this release has none yet. */
    fun forVersion(versionCode: Int): ReleaseNote? =
        all.firstOrNull { it.versionCode == versionCode }
}
