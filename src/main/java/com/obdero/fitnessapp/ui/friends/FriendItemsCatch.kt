package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.Friend
import kotlinx.coroutines.flow.FlowCollector

// Falls back to an empty friends list when the upstream flow fails.
internal class FriendItemsCatch : suspend (FlowCollector<List<Friend>>, Throwable) -> Unit {
    /**
     * The error is discarded, so a failed upstream shows an empty list and then completes.
     */
    override suspend fun invoke(collector: FlowCollector<List<Friend>>, error: Throwable) {
        collector.emit(emptyList())
    }
}
