/*
 * Maps each friend request to its to field and emits the request items that the view model's
 * withProfiles gives for that list.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.FriendRequest
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

class ToRequestsTransform(
    private val viewModel: FriendsViewModel,
) : suspend (FlowCollector<List<RequestItem>>, List<FriendRequest>) -> Unit {
    /**
     * Uses the opposite end of each request from FromRequestsTransform, and emitAll suspends until
     * that inner flow completes.
     */
    override suspend operator fun invoke(
        collector: FlowCollector<List<RequestItem>>,
        requests: List<FriendRequest>,
    ) = collector.emitAll(viewModel.withProfiles(requests.map { it.to }))
}
