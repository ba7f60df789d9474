package com.obdero.fitnessapp.ui.friends

/** Everything the friends screen renders. */
data class FriendsScreenState(
    val loading: Boolean = true,
    val friends: List<FriendItem> = emptyList(),
    val incoming: List<RequestItem> = emptyList(),
    val outgoing: List<RequestItem> = emptyList(),
)
