package com.obdero.fitnessapp.friends

/** A pending request `from` → `to`. `createdAt` may be `null`. */
data class FriendRequest(val from: String, val to: String, val createdAt: Long?)
