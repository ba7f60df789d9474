package com.obdero.fitnessapp.ui.share

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes each upstream value through [SharePreviewFlowMapCollector] to the downstream collector. */
class SharePreviewFlowMap(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A new wrapper is built on every collect, so each downstream collector gets its own.
        source.collect(SharePreviewFlowMapCollector(collector))
    }
}

/** Hands each value on to [collector] unchanged. */
internal class SharePreviewFlowMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) = collector.emit(value)
}
