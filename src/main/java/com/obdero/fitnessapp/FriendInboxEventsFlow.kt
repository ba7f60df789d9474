package com.obdero.fitnessapp

import com.obdero.fitnessapp.ui.inbox.InboxEvent

/** "Among your friends" inbox rows built from friend results; drops the leading trophy
 *  from the banner. */
class FriendInboxEventsFlow(
    private val source: kotlinx.coroutines.flow.Flow<List<com.obdero.fitnessapp.data.FriendResultEntity>>,
    private val session: UserSession,
) : kotlinx.coroutines.flow.Flow<List<InboxEvent>> {
    /**
     * Each collect starts a fresh collection of source, with a new collector wrapping the
     * downstream one.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<List<InboxEvent>>) {
        source.collect(FriendInboxEventsCollector(collector, session))
    }
}
