package com.obdero.fitnessapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDate

/**
 * Keyed by end minute alone, so a later upsert replaces that bucket.
 */
@Entity(tableName = "step_buckets")
data class StepBucketEntity(
    /** Last minute covered by this bucket. */
    @PrimaryKey val endMinute: Long,
    val date: LocalDate,
    /** How many minutes this bucket covers. */
    val minutes: Int,
    val steps: Int,
)
