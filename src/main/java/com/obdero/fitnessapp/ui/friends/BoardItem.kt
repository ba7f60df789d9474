package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.LeaderboardRow

/**
 * One rendered leaderboard row: the row itself, an optional subtitle and an
 * optional "since" label.
 */
data class BoardItem(val row: LeaderboardRow, val sub: String?, val since: String?)
