package com.obdero.fitnessapp.friends

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * For each list of friend ids: an empty list emits a single empty list, otherwise the friends'
 * flows are combined into one list, re-emitted whenever any of them changes.
 */
private class ObserveFriendsTransform(private val repository: FriendsRepository) {
    /**
     * Combine over zero flows completes without emitting, so an empty id list is answered with one
     * empty list instead.
     */
    suspend operator fun invoke(collector: FlowCollector<List<Friend>>, friends: List<String>) =
        collector.emitAll(
            if (friends.isEmpty()) flowOf(emptyList())
            else CombinedFriends(friends.map(repository::observeFriend).toTypedArray()),
        )
}
