/*
 * Names the indoor-session moments the coach may speak at: the start, goal quarters or five-minute
 * marks when there is no goal, the last minute, and the finish.
 */
package com.obdero.fitnessapp.coach

/** A point in an indoor session where the coach may speak. */
sealed interface Milestone {
    data object Start : Milestone

    /** [quarter] of the goal time done: 1, 2 or 3. */
    data class Progress(val quarter: Int) : Milestone

    /** [minutes] into a session with no goal, every five minutes. */
    data class Interval(val minutes: Int) : Milestone

    data object LastMinute : Milestone
    data object Finish : Milestone
}
