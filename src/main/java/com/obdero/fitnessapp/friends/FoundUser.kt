package com.obdero.fitnessapp.friends

/** A found user's id and username. */
data class FoundUser(val uid: String, val username: String)
