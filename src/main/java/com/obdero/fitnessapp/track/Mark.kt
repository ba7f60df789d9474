package com.obdero.fitnessapp.track

/** A recorded mark: moving time, distance, optional step count and timestamp. */
class Mark(
    val sec: Double,
    val meters: Double,
    val steps: Int?,
    val ms: Long,
)
