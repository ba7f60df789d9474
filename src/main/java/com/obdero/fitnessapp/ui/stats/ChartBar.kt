package com.obdero.fitnessapp.ui.stats

/** One bar of the history chart. */
data class ChartBar(
    val label: String,
    val start: Long,          // start of the bar's bucket
    val steps: Int,
    val distanceMeters: Double,
    val calories: Double,
    val isCurrent: Boolean,
    val activeSec: Int = 0,
    val isMonth: Boolean = false, // true when the bar covers a month
) {
    /**
     * Values are in raw units: meters for distance and seconds for active time. Adding a
     * ChartMetric entry needs a new branch here.
     */
    fun value(metric: ChartMetric): Double = when (metric) {
        ChartMetric.STEPS -> steps.toDouble()
        ChartMetric.DISTANCE -> distanceMeters
        ChartMetric.CALORIES -> calories
        ChartMetric.ACTIVE_TIME -> activeSec.toDouble()
    }
}
