package com.obdero.fitnessapp.ui.friends

import kotlinx.coroutines.flow.FlowCollector

// On failure the request is still shown, just without a profile.
internal class FriendsViewModelWithProfilesCatch(
    private val uid: String
) {
    /**
     * e is ignored. Any failure becomes a single item for uid with a null profile.
     */
    suspend operator fun invoke(collector: FlowCollector<RequestItem>, e: Throwable) {
        collector.emit(RequestItem(uid, null))
    }
}
