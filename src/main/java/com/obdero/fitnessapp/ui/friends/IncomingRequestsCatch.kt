/*
 * Catches a failed incoming friend-request flow by emitting an empty list, so collectors see no
 * requests instead of the error.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.FriendRequest

import kotlinx.coroutines.flow.FlowCollector

internal class IncomingRequestsCatch {
    /**
     * The throwable is dropped, and downstream receives an empty request list.
     */
    suspend operator fun invoke(collector: FlowCollector<List<FriendRequest>>, e: Throwable) { collector.emit(emptyList()) }
}
