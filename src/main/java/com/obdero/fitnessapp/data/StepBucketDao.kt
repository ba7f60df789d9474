package com.obdero.fitnessapp.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow

@Dao
interface StepBucketDao {
    @Upsert
    suspend fun upsert(bucket: StepBucketEntity)

    @Query("SELECT * FROM step_buckets WHERE endMinute = :endMinute")
    suspend fun get(endMinute: Long): StepBucketEntity?

    /** Adds steps to the bucket ending at [endMinute], creating it if missing. */
    suspend fun add(endMinute: Long, date: LocalDate, minutes: Int, steps: Int) {
        // An existing bucket keeps its date and minutes and only adds steps (12 + 8 gives 20). A
        // new bucket gets at least 1 minute.
        val existing = get(endMinute)
        upsert(
            if (existing == null) {
                StepBucketEntity(endMinute, date, minutes.coerceAtLeast(1), steps)
            } else {
                existing.copy(steps = existing.steps + steps)
            },
        )
    }

    @Query("SELECT * FROM step_buckets WHERE date = :date ORDER BY endMinute ASC")
    suspend fun bucketsOn(date: LocalDate): List<StepBucketEntity>

    /**
     * Buckets under 30 steps are treated as walking and removed only for dates strictly before
     * date. Keep the threshold in step with observeRunningSteps.
     */
    @Query("DELETE FROM step_buckets WHERE date < :date AND steps < 30")
    suspend fun pruneWalkingBefore(date: LocalDate)

    /**
     * Only buckets of 30 or more steps count toward each day's sum.
     */
    @Query("SELECT date, SUM(steps) AS steps FROM step_buckets WHERE steps >= 30 GROUP BY date ORDER BY date DESC")
    fun observeRunningSteps(): Flow<List<DayRunningSteps>>
}
