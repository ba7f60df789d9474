package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Persisted daily streak state, including the streak-saver bookkeeping
 * (savers left, progress toward the next saver and the related notices).
 */
@Entity(tableName = "daily_streak")
data class DailyStreak(
    @PrimaryKey val id: Int = 0,
    val currentStreak: Int = 0,
    val longestStreak: Int = 0,
    val lastQualifyingDate: Long? = null,

    // ── Saver state ──────────────────────────────────────────────────────────
    val base: Int = 0,
    val saversLeft: Int = 3,
    val daysTowardNextSaver: Int = 0,

    // ── Evaluation state ─────────────────────────────────────────────────────
    val lastEvaluatedDay: Long? = null,
    val lastSavedDay: Long? = null,
    val lastSavedStreak: Int = 0,
    val saverNoticeSeen: Boolean = true,
    val lastSaverEarnedDay: Long? = null,
    val saverEarnedNoticeSeen: Boolean = true,
    val updatedAt: Long = 0L
)
