package com.obdero.fitnessapp.steps

/** The persistence contract the counter needs. */
interface DailyStepStore {
    /**
     * The most recently stored day's state, or null when nothing is stored.
     */
    suspend fun latest(): DailyStepState?

    /**
     * Persists the result the calculator just produced. [stored] is this day's row
     * as it was before the update.
     */
    suspend fun save(stored: DailyStepState?, result: DailyStepCalculator.Result, nowMillis: Long)
}
