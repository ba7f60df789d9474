/*
 * Turns a flow of one user's profile into a flow of RequestItems for that uid, one item per
 * emitted profile.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.PublicProfile
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FriendsViewModelWithProfilesMapFlow(
    private val flow: Flow<PublicProfile?>,
    private val uid: String
) : Flow<RequestItem> {
    override suspend fun collect(collector: FlowCollector<RequestItem>) {
        // The source is collected again on every call to collect, so each collector gets its own
        // run of the source flow.
        flow.collect(FriendsViewModelWithProfilesMapCollector(collector, uid))
    }
}
