/*
 * Holds one immutable snapshot of friends-screen state; every field has a default, so calling the
 * constructor with no arguments gives the starting state, and data-class copy derives updated
 * states.
 */
package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.Period

data class FriendsUi(
    val inviteCode: String? = null,
    val busy: Boolean = false,
    val myUsername: String? = null,
    val myUsernameError: String? = null,
    val showOnHome: Boolean? = null,
    val findResult: FindResult? = null,
    val codeError: String? = null,
    val showPrivacy: Boolean = false,
    val period: Period = Period.TODAY,
    val rows: List<BoardItem> = emptyList(),
)
