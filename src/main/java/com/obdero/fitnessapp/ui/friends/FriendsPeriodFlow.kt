/*
 * Turns an untyped upstream flow into a flow of Period values by passing each upstream item
 * through FriendsPeriodFlowCollector.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.Period

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FriendsPeriodFlow(private val upstream: Flow<*>) : Flow<Period> {
    override suspend fun collect(collector: FlowCollector<Period>) {
        upstream.collect(FriendsPeriodFlowCollector(collector))
    }
}
