package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One named numeric value of the sync bookkeeping. */
@Entity(tableName = "sync_state")
data class SyncStateEntry(
    @PrimaryKey val key: String,
    val value: Long,
)
