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
     * Buckets under 140 steps a minute are treated as walking and removed only for dates strictly
     * before date. Keep the threshold in step with observeRunningSteps.
     */
    @Query("DELETE FROM step_buckets WHERE date < :date AND steps < 140 * minutes")
    suspend fun pruneWalkingBefore(date: LocalDate)

    /**
     * Only buckets of 140 or more steps a minute count toward each day's sums; outsideSessionSteps
     * leaves out buckets that overlap a tracked cardio session.
     */
    @Query("SELECT date, SUM(steps) AS allSteps, SUM(CASE WHEN $IN_SESSION THEN 0 ELSE steps END) AS outsideSessionSteps FROM step_buckets b WHERE $IS_RUNNING GROUP BY date")
    fun observeRunningSteps(): Flow<List<DayRunningSteps>>
}
