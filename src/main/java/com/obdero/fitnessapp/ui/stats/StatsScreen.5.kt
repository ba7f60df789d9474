package com.obdero.fitnessapp.ui.stats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.units.UnitSystem

// Wraps the bar chart in a full-width card and feeds it the current stats state.
@Composable
private fun ChartCard(state: StatsUiState, units: UnitSystem, onSelect: (Int) -> Unit) {
    FitCard(Modifier.fillMaxWidth()) {
        // Selection is not kept here: the highlighted bar comes from state, and taps go out
        // through onSelect.
        BarChart(state.bars, state.metric, state.selectedBar, units, onSelect)
    }
}
