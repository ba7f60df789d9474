/*
 * Wraps a downstream collector and forwards each received totals value as a pair with the stored
 * id first.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.PublicTotals
import kotlinx.coroutines.flow.FlowCollector

class FriendTotalsPairCollector(
    private val collector: FlowCollector<Pair<String, PublicTotals>>,
    private val id: String,
) : FlowCollector<PublicTotals> {
    override suspend fun emit(value: PublicTotals) = collector.emit(id to value)
}
