package com.obdero.fitnessapp.ui.profile

import com.obdero.fitnessapp.data.UserProfile

/** Profile data and lifetime stats shown on the profile screen. */
data class ProfileUiState(
    val profile: UserProfile? = null,
    val email: String? = null,
    val memberSince: Long? = null,
    val sessionCount: Int = 0,
    val totalDistanceMeters: Double = 0.0,
    val badgesUnlocked: Int = 0,
    val badgesTotal: Int = 0,
)
