package com.obdero.fitnessapp.steps

/**
 * The silence detector: a step sensor is *silent* when it has been listened to for
 * [SILENT_AFTER_MS] without a single non-zero reading — permission granted, sensor
 * registered, yet the total stuck at zero, which no permission check can reveal.
 *
 * Pure value machine.
 */
internal data class StepSensorWatch(val listeningSince: Long? = null) {
    /**
     * Keeps the first start time, so repeated listening callbacks never push the silence deadline
     * back.
     */
    fun onListening(nowMillis: Long): StepSensorWatch =
        if (listeningSince == null) StepSensorWatch(listeningSince = nowMillis) else this

    /** Any real step evidence proves the sensor works. */
    fun onReading(reading: StepReading): StepSensorWatch =
        if (reading.value > 0L) StepSensorWatch() else this

    /**
     * Example: listening since 0, now 21,600,000 ms (six hours) is silent; one millisecond earlier
     * is not.
     */
    fun isSilent(nowMillis: Long): Boolean =
        listeningSince != null && nowMillis - listeningSince >= SILENT_AFTER_MS

    companion object {
        const val SILENT_AFTER_MS = 6L * 60 * 60 * 1000
    }
}
