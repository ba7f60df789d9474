package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.Period

/**
 * Every field has a default, so FriendsUi() is a valid starting state; null showOnHome differs
 * from false.
 */
data class FriendsUi(
    val inviteCode: String? = null,
    val busy: Boolean = false,
    val myUsername: String? = null,
    val myUsernameError: String? = null,
    val showOnHome: Boolean? = null,
    val find: FindResult? = null,
    val codeError: String? = null,
    val privacyNotice: Boolean = false,
    val period: Period = Period.TODAY,
    val board: List<BoardItem> = emptyList(),
)
