package com.obdero.fitnessapp.steps

import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Turns raw sensor [StepReading]s into the persisted daily count.
 *
 * Each [record] call reads the latest state from [store], applies the reading
 * through [DailyStepCalculator] and saves the result. Calls are serialised by a
 * mutex so bursts of events arriving close together never race an in-flight
 * write.
 *
 * @param counter true for a cumulative step counter (delta maths), false for a
 *   step detector (one step per event, summed directly).
 * @param onIgnored called with the reason whenever a reading is discarded, so the
 *   caller can surface it; defaults to doing nothing.
 */
class StepRecorder(
    private val store: DailyStepStore,
    private val counter: Boolean,
    private val today: () -> LocalDate = { LocalDate.now() },
    private val now: () -> Long = { System.currentTimeMillis() },
    private val onIgnored: (DailyStepCalculator.Ignored, StepReading, DailyStepState) -> Unit = { _, _, _ -> }
) {
    private val mutex = Mutex()

    /** Records one reading and returns the resulting state, persisting it unless discarded. */
    suspend fun record(reading: StepReading): DailyStepCalculator.Result = mutex.withLock {
        // The state is read inside the lock so each reading builds on the previous saved result
        // rather than a stale copy.
        val state = store.latest()
        val date = today()
        // Date and time are taken once, so the calculator and the save see the same instant.
        val nowMillis = now()
        val result = if (counter) {
            DailyStepCalculator.onCounterReading(
                state,
                raw = reading.value,
                today = date,
                nowMillis = nowMillis,
                bootCount = reading.bootCount,
                eventNanos = reading.eventNanos,
                eventDay = reading.eventDay
            )
        } else {
            DailyStepCalculator.onDetectedSteps(state, reading.value, date, nowMillis)
        }
        // Discarded readings are only reported and never saved. The save is given the state from
        // before the reading together with the result.
        result.ignored?.let { onIgnored(it, reading, result.state) } ?: store.save(state, result, nowMillis)
        result
    }
}
