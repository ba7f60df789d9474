package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDate

/**
 * Unique index allows one event per (type, sourceId), the same key docId combines.
 */
@Entity(tableName = "xp_events", indices = [Index("type", "sourceId", unique = true)])
data class XpEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val type: String,
    val sourceId: String,
    val amount: Int,
    /** Calendar day of the event. */
    val localDate: LocalDate,
    val createdAt: Long,
) {
    /** Document id, one per (type, source). */
    val docId: String get() = "$type|$sourceId"
}
