/*
 * Names the metrics the history chart can plot, each with its display label.
 */
package com.obdero.fitnessapp.ui.stats

enum class ChartMetric(val label: String) {
    STEPS("Steps"), DISTANCE("Distance"), CALORIES("Calories"), ACTIVE_TIME("Active time"),
}
