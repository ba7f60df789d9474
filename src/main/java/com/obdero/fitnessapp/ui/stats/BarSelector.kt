/*
 * Wraps viewModel.selectBar as an (Int) -> Unit callback.
 */
package com.obdero.fitnessapp.ui.stats

internal class BarSelector(
    private val viewModel: StatsViewModel,
) : (Int) -> Unit {
    override fun invoke(index: Int) = viewModel.selectBar(index)
}
