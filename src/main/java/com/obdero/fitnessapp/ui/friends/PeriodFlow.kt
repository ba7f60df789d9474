/*
 * Narrows a flow of UI states to their period values, which may be null, by routing upstream
 * emissions through a PeriodMapCollector.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.Period
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PeriodFlow(
    private val upstream: Flow<FriendsUi>,
) : Flow<Period?> {
    override suspend fun collect(collector: FlowCollector<Period?>) =
        upstream.collect(PeriodMapCollector(collector))
}
