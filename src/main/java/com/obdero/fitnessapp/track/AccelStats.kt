package com.obdero.fitnessapp.track

import kotlin.math.sqrt

/**
 * Running accelerometer aggregates. [plus] combines two spans, [std] derives
 * the standard deviation from the count, sum and sum of squares.
 */
data class AccelStats(
    val n: Int = 0,
    val sum: Double = 0.0,
    val sumSq: Double = 0.0,
) {
    operator fun plus(o: AccelStats) =
        AccelStats(n + o.n, sum + o.sum, sumSq + o.sumSq)

    /** Standard deviation of the samples, or null if too few samples. */
    fun std(minSamples: Int): Double? {
        if (n < minSamples || n == 0) return null
        val mean = sum / n
        // Rounding can push sumSq/n just below mean squared, and the clamp keeps sqrt from
        // returning NaN.
        return sqrt((sumSq / n - mean * mean).coerceAtLeast(0.0))
    }
}
