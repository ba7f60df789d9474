package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An achievement. All user-facing copy — [title], [description] — lives in the `achievements` table, not in
 * Kotlin code, and can be changed through [AchievementDao.updateText].
 *
 * [dateUnlocked] is the epoch-ms it was earned, or null while still locked. [AchievementDao.unlock] only sets it
 * while it is still null, so it is never moved once set.
 *
 * [seenAt] records when the player was actually shown its celebration. A non-null [dateUnlocked] with a null
 * [seenAt] means "earned but not yet revealed" — what [AchievementDao.getOwed] returns. Stays null until
 * [AchievementDao.markSeen] stamps it.
 */
@Entity(tableName = "achievements")
data class Achievement(
    @PrimaryKey val id: Long,
    val title: String,
    val description: String,
    val category: String,
    val dateUnlocked: Long? = null,
    val seenAt: Long? = null,
)
