/*
 * Turns each emitted batch of friend results into "Among your friends" inbox events, one per
 * result in the same order, and passes that list to the wrapped collector.
 */
package com.obdero.fitnessapp

import com.obdero.fitnessapp.ui.inbox.InboxEvent
import com.obdero.fitnessapp.ui.inbox.InboxEventKind

class FriendInboxEventsCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<List<InboxEvent>>,
    private val session: UserSession,
) : kotlinx.coroutines.flow.FlowCollector<List<com.obdero.fitnessapp.data.FriendResultEntity>> {
    override suspend fun emit(value: List<com.obdero.fitnessapp.data.FriendResultEntity>) {
        // The banner is built for the session's uid, and a leading trophy prefix is removed only
        // when present.
        val mapped = value.map { res ->
            InboxEvent(
                InboxEventKind.FRIENDS,
                com.obdero.fitnessapp.friends.ResultText.banner(res, session.uid).removePrefix("🏆 "),
                "Among your friends",
                res.createdAt,
                res.periodId,
            )
        }
        // An empty batch still emits an empty list downstream.
        collector.emit(mapped)
    }
}
