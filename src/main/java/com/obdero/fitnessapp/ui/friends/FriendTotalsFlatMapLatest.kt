package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.PublicTotals
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

/**
 * Turns a UID list into one live map of each friend's totals, keyed by UID.
 */
class FriendTotalsFlatMapLatest(
    private val viewModel: FriendsViewModel
) : suspend (FlowCollector<Map<String, PublicTotals?>>, List<String>) -> Unit {

    override suspend fun invoke(
        collector: FlowCollector<Map<String, PublicTotals?>>,
        uids: List<String>
    ) {
        // combine over an empty list never emits, so the no-friends case needs its own one-value
        // flow.
        val dailyTotalsFlow: Flow<Map<String, PublicTotals?>> =
            if (uids.isEmpty()) {
                // No friends yet → emit empty map
                flowOf(emptyMap())
            } else {
                // Build a totals flow per UID, converting errors to null
                val flowsPerUid: List<Flow<Pair<String, PublicTotals?>>> =
                    uids.map { uid ->
                        viewModel.friends.observeTotals(uid)
                            .catch<PublicTotals?> { emit(null) }     // if totals can't be read, treat as null
                            .map { totals -> uid to totals }
                    }

                // Combine them all into a single Map<uid, PublicTotals?>
                combine(flowsPerUid) { pairsArray ->
                    pairsArray.toMap()
                }
            }

        // No map arrives until every UID's flow has emitted once; duplicate UIDs collapse to one
        // key.
        collector.emitAll(dailyTotalsFlow)
    }
}
