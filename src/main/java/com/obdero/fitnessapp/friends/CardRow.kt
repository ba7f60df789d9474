package com.obdero.fitnessapp.friends

/** One row of the friends card: a person or the add-friend entry. */
sealed interface CardRow {
    /** A player with their rank, if any. */
    data class Person(val rank: Int?, val entry: LeaderboardEntry) : CardRow
    /**
     * It holds no data, so one shared instance stands for the add-friend entry.
     */
    data object AddFriend : CardRow
}
