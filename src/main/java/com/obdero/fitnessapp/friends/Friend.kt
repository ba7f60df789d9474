package com.obdero.fitnessapp.friends

/** A friend: their public profile plus today's step count and when it was last updated. */
data class Friend(
    val uid: String,
    val profile: PublicProfile?,
    val todaySteps: Int?,
    val stepsUpdatedAt: Long?,
)
