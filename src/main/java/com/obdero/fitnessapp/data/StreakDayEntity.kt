/*
 * Stores one status string per calendar date, and the date is the key.
 */
package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.obdero.fitnessapp.streak.DayStatus
import java.time.LocalDate

@Entity(tableName = "streak_days")
data class StreakDayEntity(
    @PrimaryKey val date: LocalDate,
    val status: String, // DayStatus name
) {
    /**
     * Null when the stored string names no DayStatus constant.
     */
    val dayStatus: DayStatus?
        get() = runCatching { DayStatus.valueOf(status) }.getOrNull()
}
