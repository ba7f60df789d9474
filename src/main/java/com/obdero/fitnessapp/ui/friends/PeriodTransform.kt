/*
 * Builds, for one period, a flow of totals maps keyed by string id, meant to be run as a transform
 * step over a period flow.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.Period
import com.obdero.fitnessapp.friends.PublicTotals
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

class PeriodTransform(
    private val viewModel: FriendsViewModel,
) : suspend (FlowCollector<Map<String, PublicTotals?>>, Period) -> Unit {
    override suspend operator fun invoke(
        collector: FlowCollector<Map<String, PublicTotals?>>,
        period: Period,
    ) {
        // For TODAY, a single empty map is emitted and no totals lookup runs.
        val flow = if (period == Period.TODAY) {
            flowOf<Map<String, PublicTotals?>>(emptyMap())
        } else {
            // distinctUntilChanged drops consecutive equal values, and transformLatest cancels the
            // previous inner work whenever a new value arrives.
            FriendTotalsUids(viewModel.state)
                .distinctUntilChanged()
                .transformLatest(FriendTotalsFlatMapLatest(viewModel))
        }
        collector.emitAll(flow)
    }
}
