/*
 * Room entity storing daily step totals reported per device.
 */
package com.obdero.fitnessapp.data

import androidx.room.Entity
import java.time.LocalDate

/**
 * The composite key allows one row for each date and device pair.
 */
@Entity(tableName = "remote_day_steps", primaryKeys = ["date", "deviceId"])
data class RemoteDaySteps(
    val date: LocalDate,
    val deviceId: String,
    val steps: Long,
    val phoneId: String? = null
)
