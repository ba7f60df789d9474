/*
 * Wraps viewModel.setPeriod as a (StatsPeriod) -> Unit callback.
 */
package com.obdero.fitnessapp.ui.stats

internal class PeriodSetter(
    private val viewModel: StatsViewModel,
) : (StatsPeriod) -> Unit {
    override fun invoke(period: StatsPeriod) = viewModel.setPeriod(period)
}
