/*
 * Builds a FriendsScreenState from the three lists, with the first constructor argument always
 * false.
 */
package com.obdero.fitnessapp.ui.friends

internal class FriendsStateCombine {
    suspend operator fun invoke(
        friends: List<FriendItem>,
        incoming: List<RequestItem>,
        outgoing: List<RequestItem>,
    ) = FriendsScreenState(false, friends, incoming, outgoing)
}
