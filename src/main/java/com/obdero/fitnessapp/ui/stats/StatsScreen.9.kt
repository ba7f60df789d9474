package com.obdero.fitnessapp.ui.stats

import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/** Hero numeral without its unit; the unit comes from [unitWord]. */
private fun bigValue(metric: ChartMetric, value: Double, units: UnitSystem): String = when (metric) {
    ChartMetric.STEPS -> Units.count(value.toLong())
    ChartMetric.DISTANCE -> Units.longDistanceValue(value, units)
    ChartMetric.CALORIES -> Units.calories(value)
    ChartMetric.ACTIVE_TIME -> Units.durationWords(value.toInt())
}

private fun unitWord(metric: ChartMetric, units: UnitSystem): String = when (metric) {
    ChartMetric.STEPS -> "steps"
    ChartMetric.DISTANCE -> Units.longDistanceUnitPlural(units)
    ChartMetric.CALORIES -> "kcal"
    ChartMetric.ACTIVE_TIME -> "active"
}

/** Y-axis tick labels: compact, without a unit. */
private fun chartLabel(metric: ChartMetric, value: Double, units: UnitSystem): String = when (metric) {
    ChartMetric.STEPS, ChartMetric.CALORIES -> compact(value)
    ChartMetric.DISTANCE -> {
        // Converts metres to kilometres or miles (1609.344 m per mile); 4200 m metric labels
        // "4.2".
        val v = value / if (units == UnitSystem.METRIC) 1000.0 else 1609.344
        if (v == 0.0) "0" else Units.decimal(v, if (v < 10) 1 else 0)
    }
    ChartMetric.ACTIVE_TIME -> {
        val min = value / 60.0
        when {
            min == 0.0 -> "0"
            min < 60.0 -> "${min.toInt()}m"
            else -> "${Units.decimal(min / 60.0, if (min < 600) 1 else 0)}h"
        }
    }
}

private fun compact(value: Double): String = when {
    value >= 10_000 -> "${(value / 1000.0).toInt()}k"
    value >= 1_000 -> "${Units.decimal(value / 1000.0, 1)}k"
    else -> Units.count(value.toLong())
}

/** Formats a single metric value. */
private fun formatMetric(metric: ChartMetric, value: Double, units: UnitSystem, withUnit: Boolean = false): String =
    when (metric) {
        ChartMetric.STEPS -> "${Units.count(value.toLong())}${if (withUnit) " steps" else ""}"
        ChartMetric.DISTANCE -> Units.distance(value, units)
        ChartMetric.CALORIES -> "${Units.calories(value)} kcal"
        ChartMetric.ACTIVE_TIME -> Units.durationWords(value.toInt())
    }

private fun shareSummary(state: StatsUiState, units: UnitSystem): String = buildString {
    append("My TheODU stats, ${state.period.eyebrow.lowercase()}:\n")
    append("• ${Units.distance(state.totalDistanceMeters, units)} covered\n")
    append("• ${Units.durationWords(state.activeSec)} active over ${state.sessionCount} sessions\n")
    append("• ${formatMetric(state.metric, state.metricTotal, units)} ${if (state.metric == ChartMetric.STEPS) "steps" else state.metric.label.lowercase()}")
    state.changePercent?.let { pct ->
        val sign = if (pct >= 0) "up" else "down"
        // abs is needed because the direction is already spelled out, and zero reads as "up".
        append(" (${sign} ${abs(pct)}% ${state.changeLabel})")
    }
}

/** "Nice" ceiling for the Y axis so gridlines land on tidy values. */
private fun niceCeiling(max: Double): Double {
    if (max <= 0) return 1.0
    // Non-positive input returns 1.0 early because log10 of zero or a negative number gives no
    // usable magnitude.
    val magnitude = 10.0.pow(floor(log10(max)))
    // The 10.0 entry means a match is always found. Example: max 3400 gives magnitude 1000, and
    // 2500 is too small, so the step is 5 and the result is 5000.
    val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0).first { it * magnitude >= max }
    // ceil lifts fractional results to whole numbers, so 0.37 becomes 0.5 and then 1.0.
    return ceil(step * magnitude)
}
