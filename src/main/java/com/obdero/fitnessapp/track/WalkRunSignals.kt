package com.obdero.fitnessapp.track

/**
 * The measured signals a segment is classified on; each one casts its vote through
 * [WalkRunClassifier]. [speedFromGps] marks a speed taken from GPS.
 */
data class WalkRunSignals(
    val speed: Double? = null,
    val speedFromGps: Boolean = false,
    val cadence: Double? = null,
    val intensity: Double? = null,
) {
    /**
     * Worked out on every read. They sit outside the constructor, so equals and copy ignore them.
     */
    val speedVote get() = WalkRunClassifier.speedVote(speed)
    val cadenceVote get() = WalkRunClassifier.cadenceVote(cadence)
    val intensityVote get() = WalkRunClassifier.intensityVote(intensity)
}
