package com.obdero.fitnessapp.ui.stats

/** The chosen period, month anchor, metric and tapped bar on the stats screen. */
internal data class Selection(
    val period: StatsPeriod,
    val monthAnchor: Long?,
    val metric: ChartMetric,
    val tapped: Int?, // index of the tapped bar, or null when none
)
