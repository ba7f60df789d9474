/*
 * Wraps viewModel.openMonth as a (Long) -> Unit callback.
 */
package com.obdero.fitnessapp.ui.stats

internal class MonthOpener(
    private val viewModel: StatsViewModel,
) : (Long) -> Unit {
    override fun invoke(month: Long) = viewModel.openMonth(month)
}
