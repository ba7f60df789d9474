package com.obdero.fitnessapp.steps

import java.time.LocalDate

/**
 * Pure counter maths for day-partitioned steps:
 *
 * - same day: steps = carried steps + (raw - baseline); a counter restart carries
 *   today's total and restarts the counter from zero
 * - new day after a continuous gap whose event belongs to the stored day: finish the
 *   stored day with the gap's growth and start today fresh at the new reading
 * - other new days: start today from the previous raw reading when the gap is
 *   continuous, otherwise from the new reading, and close the previous day
 */
object DailyStepCalculator {

    /** Jumps above this are checked against [MAX_STEPS_PER_SECOND] and absorbed into the baseline if too fast. */
    const val MAX_UNCHECKED_JUMP = 300L

    /** Walking-speed ceiling used by [onCounterReading]'s guard against glitched counter jumps. */
    const val MAX_STEPS_PER_SECOND = 5L

    /** No single bucket addition can span more than 24 h of bucket time. */
    const val MAX_BUCKET_MINUTES = 24L * 60

    enum class Ignored { STALE, WENT_DOWN }

    data class Result(
        /** The updated state for the sensor. */
        val state: DailyStepState,
        /** Non-null when a previous day has been finished by this update. */
        val finishedDay: DailyStepState? = null,
        val ignored: Ignored? = null,
    )

    /** Update from a hardware step counter sample. [stored] is this sensor's line. */
    fun onCounterReading(
        stored: DailyStepState?,
        raw: Long,
        today: LocalDate,
        nowMillis: Long,
        bootCount: Int? = null,
        eventNanos: Long = 0L,
        eventDay: LocalDate? = null,
    ): Result {
        /**
         * A null bootCount keeps the stored one. Only the event time is always overwritten.
         */
        fun stamp(state: DailyStepState) = state.copy(
            bootCount = bootCount ?: state.bootCount,
            lastEventNanos = eventNanos,
        )

        if (stored == null) {
            // The baseline starts at raw, so counts from before the first reading never become
            // today's steps.
            return Result(stamp(startDay(today, raw, raw, 0, nowMillis)))
        }
        val bootChecked = bootCount != null && stored.bootCount != null
        /**
         * This is true only when both boot counts are known and equal. The same-boot checks below
         * run only in that case.
         */
        val sameBoot = bootChecked && bootCount == stored.bootCount
        if (sameBoot) {
            if (eventNanos > 0 && stored.lastEventNanos > 0 && eventNanos <= stored.lastEventNanos) {
                return Result(stored, ignored = Ignored.STALE)
            }
            if (raw < stored.lastRaw) {
                // Impossible mid-boot for a monotonic event clock: a delayed old
                // callback. Never reset steps from it.
                return Result(stored, ignored = Ignored.WENT_DOWN)
            }
        }
        /**
         * Without boot counts on both sides, any drop in raw counts as a counter restart.
         */
        val bootReset = if (bootChecked) !sameBoot else raw < stored.lastRaw

        if (stored.date != today) {
            val consecutive = stored.date == today.minusDays(1)
            val rawDelta = raw - stored.lastRaw
            // A clock that went backwards gives 0 s, so any jump over 300 is treated as too fast.
            val elapsedSeconds = (nowMillis - stored.lastReadingAtMillis).coerceAtLeast(0) / 1000
            // Example: a jump of 1,000 after 100 s exceeds both 300 and 5 × 100 = 500, so it is
            // not counted as steps.
            val tooFastToBeSteps = rawDelta > MAX_UNCHECKED_JUMP && rawDelta > MAX_STEPS_PER_SECOND * elapsedSeconds
            val continuousGap = consecutive && !bootReset && rawDelta >= 0 && !tooFastToBeSteps
            // The event happened on the stored day, so the gap's growth goes to that day. Today
            // starts at 0 with baseline = raw.
            if (continuousGap && rawDelta > 0 && eventDay == stored.date) {
                val finished = stamp(
                    stored.copy(
                        lastRaw = raw,
                        todaySteps = stored.todaySteps + rawDelta,
                        lastReadingAtMillis = nowMillis,
                    ),
                )
                return Result(
                    stamp(
                        startDay(today, raw, raw, 0, nowMillis),
                    ),
                    finishedDay = finished,
                )
            }
            // A baseline of raw gives today 0 steps. A baseline of lastRaw credits the overnight
            // growth to today.
            val baseline = when {
                bootReset -> raw
                continuousGap -> stored.lastRaw
                else -> raw
            }
            // finishedBefore returns null when the stored date is not before today, for example
            // after the clock moved back.
            return Result(
                stamp(
                    startDay(today, baseline, raw, 0, nowMillis).copy(
                        todaySteps = raw - baseline,
                    ),
                ),
                finishedDay = stored.finishedBefore(today),
            )
        }

        /**
         * After a restart the counter counts from zero. The reset baseline and lastRaw let new
         * readings add on top of the carried total.
         */
        val state = if (bootReset) {
            stored.copy(
                baseline = 0,
                lastRaw = 0,
                carriedSteps = stored.todaySteps,
            )
        } else {
            stored
        }

        val rawDelta = raw - state.lastRaw
        val elapsedSeconds = (nowMillis - stored.lastReadingAtMillis).coerceAtLeast(0) / 1000
        /**
         * The glitch is absorbed into the baseline, so todaySteps does not jump. Later growth
         * still counts.
         */
        val capped = if (rawDelta > MAX_UNCHECKED_JUMP && rawDelta > MAX_STEPS_PER_SECOND * elapsedSeconds) {
            state.copy(baseline = state.baseline + rawDelta)
        } else {
            state
        }

        val updated = capped.copy(
            lastRaw = raw,
            todaySteps = capped.carriedSteps + (raw - capped.baseline).coerceAtLeast(0),
            lastReadingAtMillis = nowMillis,
        )
        return Result(stamp(updated))
    }

    /**
     * Update from a detected-step sample: adds [count] to today's total, or starts a
     * new day with [count] and finishes the previous one.
     */
    fun onDetectedSteps(
        stored: DailyStepState?,
        count: Long,
        today: LocalDate,
        nowMillis: Long,
    ): Result = if (stored != null && stored.date == today) {
        // carriedSteps moves together with todaySteps, so the detected total is kept as the
        // carried amount.
        val updated = stored.copy(
            carriedSteps = stored.todaySteps + count,
            todaySteps = stored.todaySteps + count,
            lastReadingAtMillis = nowMillis,
        )
        Result(updated)
    } else {
        Result(
            startDay(today, 0, 0, count, nowMillis),
            finishedDay = stored.finishedBefore(today),
        )
    }

    /**
     * The per-minute bucket delta an update implies, spread over the minutes since the
     * last reading. Null when nothing should be bucketed.
     */
    fun bucketAdd(
        stored: DailyStepState?,
        result: Result,
        nowMillis: Long,
    ): BucketAdd? {
        if (stored == null) return null
        // When the day changes, every step of the new day counts as added. For example, 40 steps
        // on a new day add 40, not 40 minus the stored total.
        val stepsAdded = result.state.todaySteps - (if (result.state.date == stored.date) stored.todaySteps else 0)
        if (stepsAdded <= 0) return null

        val minute = nowMillis / 60_000
        val lastMinute = stored.lastReadingAtMillis / 60_000L
        // The span is at least 1 minute for same-minute readings and at most 24 h. A reading 3 h
        // later spreads over 180 minutes.
        val minutes = (minute - lastMinute).coerceIn(1, MAX_BUCKET_MINUTES)
        return BucketAdd(
            endMinute = minute,
            date = result.state.date,
            minutes = minutes.toInt(),
            steps = stepsAdded.toInt(),
        )
    }

    data class BucketAdd(
        val endMinute: Long,
        val date: LocalDate,
        val minutes: Int,
        val steps: Int,
    )

    private fun DailyStepState?.finishedBefore(today: LocalDate): DailyStepState? =
        this?.takeIf { it.date < today }

    private fun startDay(date: LocalDate, baseline: Long, lastRaw: Long, steps: Long, nowMillis: Long) = DailyStepState(
        date = date,
        baseline = baseline,
        lastRaw = lastRaw,
        todaySteps = steps,
        carriedSteps = steps,
        lastReadingAtMillis = nowMillis,
    )
}
