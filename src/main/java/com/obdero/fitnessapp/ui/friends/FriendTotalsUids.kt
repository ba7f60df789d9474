package com.obdero.fitnessapp.ui.friends

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each screen state to the UIDs of the friends it lists.
class FriendTotalsUids(private val upstream: Flow<FriendsScreenState>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Emits a new list for every state, even when the UIDs have not changed; order follows
        // value.friends.
        upstream.collect { value ->
            collector.emit(value.friends.map { it.uid })
        }
    }
}
