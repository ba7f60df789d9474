/*
 * Room entity for the progress table, holding level tracking, reward display choices and
 * step-backfill state as columns of one record keyed by an integer id.
 */
package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Every column has a default, so a record can be built from id alone.
 */
@Entity(tableName = "progress")
data class ProgressState(
    @PrimaryKey val id: Int = 0,
    val backfillDone: Boolean = false,
    val backfillFromDay: Long? = null,
    val backfillXp: Int = 0,
    val backfillIntroSeen: Boolean = true,
    val lastCelebratedLevel: Int = 1,
    val highestLevel: Int = 1,
    val frame: String? = null,
    val title: String? = null,
    val animatedRing: Boolean = true,
    val claimedLevels: String = "",
    val frameChosenByUser: Boolean = false,
    val celebratedRewardLevels: String = "",
    val lockerSeenLevels: String = "",
    val updatedAt: Long = 0
)
