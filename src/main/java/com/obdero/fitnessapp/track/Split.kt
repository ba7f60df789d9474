package com.obdero.fitnessapp.track

/** One unit-length split of a session; the final split may be shorter. */
data class Split(
    val index: Int,
    val meters: Double,
    val movingSec: Int,
) {
    /**
     * Zero for a zero-length split. Example: 300 s over 1000 m gives 0.3.
     */
    val secPerMeter: Double get() = if (meters > 0) movingSec / meters else 0.0
}
