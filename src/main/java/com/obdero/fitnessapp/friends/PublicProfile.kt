package com.obdero.fitnessapp.friends

/**
 * What a user shares publicly.
 */
data class PublicProfile(
    val uid: String,
    val username: String,
    val displayName: String,
    /** JPEG photo bytes; null when none was set. */
    val photoJpeg: ByteArray?,
    val level: Int,
    /** The selected cosmetic frame, if any. */
    val frameId: String?,
    /** Active step streak. */
    val streak: Int,
    val streakTodayDone: Boolean,
    /** ISO date this streak was computed against. */
    val streakAsOf: String?,
    /** Time of the last update. */
    val updatedAt: Long,
)
