package com.obdero.fitnessapp.workout

/** One editable row of the workout editor. Values are raw text. */
data class DraftSetRow(
    val id: Long,
    val weight: String = "",
    val reps: String = "",
    val time: String = "",
)
