/*
 * Pairs one LeaderboardEntry with the rank number given to it.
 */
package com.obdero.fitnessapp.friends

data class LeaderboardRow(val rank: Int, val entry: LeaderboardEntry)
