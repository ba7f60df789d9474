package com.obdero.fitnessapp.ui.friends

import com.obdero.fitnessapp.friends.PublicProfile

/** A friends-list row: optional profile + optional step reading for today. */
data class FriendItem(val uid: String, val profile: PublicProfile?, val todaySteps: Int?, val stepsUpdatedAt: Long?)
