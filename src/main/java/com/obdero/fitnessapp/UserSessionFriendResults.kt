package com.obdero.fitnessapp

/** Display name for friend results; falls back to "You" when no non-blank full name is set. */
private suspend fun UserSession.friendDisplayName(): String =
    userProfileRepository.getProfile()?.fullName?.takeIf { it.isNotBlank() } ?: "You"
