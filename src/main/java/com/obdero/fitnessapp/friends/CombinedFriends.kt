/*
 * Merges an array of friend flows into one flow that emits the current friend list whenever any
 * friend changes.
 */
package com.obdero.fitnessapp.friends

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

internal class CombinedFriends(private val flowArray: Array<Flow<Friend>>) : Flow<List<Friend>> {
    /**
     * Nothing is emitted until every flow has emitted once, and the list keeps the array's order.
     */
    override suspend fun collect(collector: FlowCollector<List<Friend>>) =
        combine(*flowArray) { values -> values.toList() }.collect(collector)
}
