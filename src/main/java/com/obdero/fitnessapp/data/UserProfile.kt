/*
 * Defines the Room entity for the user profile table, holding body measurements, stride and
 * water-goal settings, an optional photo and one-time suggestion flags.
 */
package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The id defaults to 0, which is the only row the DAO queries read, so a profile built without an
 * id replaces that row on upsert; updatedAt takes the clock time when the object is built.
 */
@Entity(tableName = "user_profile")
data class UserProfile(
    @PrimaryKey val id: Int = 0,
    val fullName: String,
    val username: String,
    val heightCm: Double,
    val weightKg: Double,
    val strideLengthM: Double? = null,
    val strideCustom: Boolean = false,
    val dailyWaterGoalMl: Int = UserProfileDefaults.DEFAULT_WATER_GOAL_ML,
    val dateOfBirth: Long? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = System.currentTimeMillis(),
    // Optional profile photo stored as JPEG bytes
    val photoJpeg: ByteArray? = null,
    // Sex, null when unset.
    val sex: String? = null,
    // Pregnancy/breastfeeding flags.
    val pregnant: Boolean = false,
    val breastfeeding: Boolean = false,
    // One-time recomputed-water-goal suggestion fields.
    val waterGoalSuggested: Boolean = false,
    val waterSuggestionSeenMl: Int = 0,
    val waterGoalNotice: Boolean = false
)
