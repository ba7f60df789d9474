package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One logged water intake. Multiple rows per day -> total water for a day = SUM(amountMl).
 */
@Entity(tableName = "water_intake")
data class WaterIntake(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val date: Long,        // day the intake is attributed to
    val amountMl: Int,
    val loggedAt: Long,    // epoch ms when the intake was logged
    val syncId: String = newSyncId(),
    val updatedAt: Long = System.currentTimeMillis(),
)
