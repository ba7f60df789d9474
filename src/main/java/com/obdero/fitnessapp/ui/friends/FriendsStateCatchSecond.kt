package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.FriendRequest

import kotlinx.coroutines.flow.FlowCollector

internal class FriendsStateCatchSecond {
    /**
     * The same empty-list fallback as FriendsStateCatchFirst, without inspecting the throwable.
     */
    suspend operator fun invoke(collector: FlowCollector<List<FriendRequest>>, e: Throwable) { collector.emit(emptyList()) }
}
