/*
 * Wraps viewModel.setMetric as a (ChartMetric) -> Unit callback.
 */
package com.obdero.fitnessapp.ui.stats

internal class MetricSetter(
    private val viewModel: StatsViewModel,
) : (ChartMetric) -> Unit {
    override fun invoke(metric: ChartMetric) = viewModel.setMetric(metric)
}
