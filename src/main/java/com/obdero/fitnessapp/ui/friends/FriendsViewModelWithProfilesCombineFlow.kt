/*
 * Merges many single-request flows into one flow that emits the current list of all the requests.
 */
package com.obdero.fitnessapp.ui.friends

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

class FriendsViewModelWithProfilesCombineFlow(
    private val flowArray: Array<Flow<RequestItem>>
) : Flow<List<RequestItem>> {
    override suspend fun collect(collector: FlowCollector<List<RequestItem>>) {
        // Emits nothing until every source has emitted once; after that, each new value from any
        // source emits the latest value of every source, listed in array order.
        combineTransform<RequestItem, List<RequestItem>>(*flowArray) { values ->
            FriendsViewModelWithProfilesCombineSuspend()(this, values)
        }.collect(collector)
    }
}
