package com.obdero.fitnessapp

/** A navigation target taken from a notification intent; the nonce tells repeated links to the same destination apart. */
data class NotificationDeepLink(
    val destination: String,
    val achievementId: Long?,
    val nonce: Int,
)
