package com.obdero.fitnessapp.friends

/** A leaderboard value for one period, or the reason there is none. */
sealed interface PeriodValue {
    /** Steps for the period. */
    data class Steps(val steps: Int) : PeriodValue

    /** No data for this period. */
    data object NoData : PeriodValue

    /** Not synced. */
    data object NotSynced : PeriodValue
}
