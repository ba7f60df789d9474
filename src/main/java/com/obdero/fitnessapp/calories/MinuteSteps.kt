package com.obdero.fitnessapp.calories

/**
 * Steps grouped by the elapsed minute in which they were counted.
 */
class MinuteSteps {
    private val minutes = sortedMapOf<Int, Int>()

    fun add(steps: Int, elapsedSec: Int) {
        if (steps <= 0) return
        // Integer division: seconds 0 to 59 fall in minute 0, and so does any negative time.
        val minute = elapsedSec.coerceAtLeast(0) / 60
        minutes[minute] = (minutes[minute] ?: 0) + steps
    }

    fun clear() = minutes.clear()

    /** As one-minute buckets for CalorieCalculator.bucketsKcal. */
    val buckets: List<StepBucket>
        get() = minutes.values.map { StepBucket(it) }

    /** Each minute priced at its own cadence. */
    fun kcal(strideM: Double, weightKg: Double): Double =
        CalorieCalculator.bucketsKcal(buckets, strideM, weightKg)
}
