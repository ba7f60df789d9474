/*
 * Adapts a collector of RequestItems into one that takes profiles, pairing each with the fixed
 * uid.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.PublicProfile
import kotlinx.coroutines.flow.FlowCollector

class FriendsViewModelWithProfilesMapCollector(
    private val collector: FlowCollector<RequestItem>,
    private val uid: String
) : FlowCollector<PublicProfile?> {
    override suspend fun emit(value: PublicProfile?) {
        // A null profile passes through, giving an item that carries only the uid.
        collector.emit(RequestItem(uid, value))
    }
}
