/*
 * Turns an upstream settings flow into a Boolean flow by wrapping the collector in a
 * ShowOnHomeFlowCollector on each collect.
 */
package com.obdero.fitnessapp.ui.friends

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one Boolean for every upstream AppSettings value, including repeated results.
 */
class ShowOnHomeFlow(private val upstream: Flow<*>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ShowOnHomeFlowCollector(collector))
    }
}
