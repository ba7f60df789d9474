/*
 * Holds one leaderboard person's profile, level, streak and nullable step count; isMe flags the
 * current user's own entry.
 */
package com.obdero.fitnessapp.friends

data class LeaderboardEntry(
    val uid: String,
    val name: String,
    val username: String,
    val photoJpeg: ByteArray?,
    val frameId: String?,
    val level: Int,
    val streak: Int,
    val streakTodayDone: Boolean,
    val steps: Int?,
    val stepsUpdatedAt: Long?,
    val isMe: Boolean,
    val streakAsOf: String? = null,
)
