/*
 * Holds one immutable snapshot of the statistics screen: the chosen period, month and chart
 * metric, the period's totals, change figure and chart bars with an optional selected bar and
 * detail, and lifetime records. Each default describes a loading week view of steps with zero
 * totals and no bars.
 */
package com.obdero.fitnessapp.ui.stats

import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.data.UserProfileDefaults
import com.obdero.fitnessapp.stats.PeriodDetail

/**
 * The nullable fields default to null when there is no value, such as no month, no selected bar or
 * no change percent. strideMeters starts from the profile default stride length.
 */
data class StatsUiState(
    val loading: Boolean = true,
    val period: StatsPeriod = StatsPeriod.WEEK,
    val monthShown: Long? = null,
    val metric: ChartMetric = ChartMetric.STEPS,
    // Period rollup
    val totalDistanceMeters: Double = 0.0,
    val activeSec: Int = 0,
    val sessionCount: Int = 0,
    val metricTotal: Double = 0.0,
    val changePercent: Int? = null,
    val changeLabel: String = "",
    val bars: List<ChartBar> = emptyList(),
    val selectedBar: Int? = null,
    val detail: PeriodDetail? = null,
    val best: BestBucket? = null,
    // Lifetime records
    val lifetimeMetric: Double = 0.0,
    val longestSession: CardioSession? = null,
    val fastestOutdoor: CardioSession? = null,
    val lifetimeSteps: Int = 0,
    val lifetimeDistanceMeters: Double = 0.0,
    val lifetimeCalories: Double = 0.0,
    val lifetimeSessions: Int = 0,
    val strideMeters: Double = UserProfileDefaults.DEFAULT_STRIDE_LENGTH_M,
)
