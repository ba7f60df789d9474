/*
 * Maps an upstream flow of profiles to their usernames by wrapping each downstream collector in a
 * MyUsernameFlowCollector; collection is cold and follows upstream.
 */
package com.obdero.fitnessapp.ui.friends

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MyUsernameFlow(private val upstream: Flow<*>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Upstream values must be UserProfile or null, because the collector casts each one.
        val intermediateCollector = MyUsernameFlowCollector<Any?>(collector)
        // Each upstream value passes through the wrapper, which emits the matching username
        // downstream.
        upstream.collect(intermediateCollector)
    }
}
