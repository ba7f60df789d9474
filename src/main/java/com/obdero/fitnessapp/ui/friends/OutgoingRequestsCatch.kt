/*
 * Catches a failed outgoing friend-request flow by emitting an empty list downstream, so the
 * screen shows no pending requests.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.FriendRequest

import kotlinx.coroutines.flow.FlowCollector

internal class OutgoingRequestsCatch {
    /**
     * The same empty-list fallback as IncomingRequestsCatch, without inspecting the throwable.
     */
    suspend operator fun invoke(collector: FlowCollector<List<FriendRequest>>, e: Throwable) { collector.emit(emptyList()) }
}
