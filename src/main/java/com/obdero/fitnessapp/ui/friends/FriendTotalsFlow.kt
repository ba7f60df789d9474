/*
 * Tags each totals value from the upstream flow with a fixed id, so collectors receive
 * id-and-totals pairs instead of bare totals.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.PublicTotals
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FriendTotalsFlow(
    private val upstream: Flow<PublicTotals>,
    private val id: String,
) : Flow<Pair<String, PublicTotals>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, PublicTotals>>) =
        upstream.collect(FriendTotalsPairCollector(collector, id))
}
