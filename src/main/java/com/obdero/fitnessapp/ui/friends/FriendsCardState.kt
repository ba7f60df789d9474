package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.CardRow

import java.time.LocalDate

/** Everything the friends card body renders. */
data class FriendsCardState(
    val loading: Boolean = true,
    val hasFriends: Boolean = false,
    val rows: List<CardRow> = emptyList(),
    val incomingRequests: Int = 0,
    val now: Long = 0L,
    val today: LocalDate = LocalDate.now(),
)
