/*
 * Models history entries as two record kinds, cardio sessions and workouts, which share an id and
 * a date.
 */
package com.obdero.fitnessapp.ui.history

/**
 * Because the interface is sealed, a when over a HistoryItem is exhaustive once it covers Cardio
 * and Workout.
 */
sealed interface HistoryItem {
    val id: Long
    val date: Long

    /**
     * The trailing strings default to empty, so callers may omit them.
     */
    data class Cardio(
        override val id: Long,
        override val date: Long,
        val type: String,
        val durationSec: Int,
        val distanceMeters: Double,
        val steps: Int,
        val avgPace: Double,
        val notes: String = "",
        val activityKind: String = "",
        val name: String = "",
        val segments: String = ""
    ) : HistoryItem

    data class Workout(
        override val id: Long,
        override val date: Long,
        val notes: String,
        val exerciseCount: Int,
        val setCount: Int
    ) : HistoryItem
}
