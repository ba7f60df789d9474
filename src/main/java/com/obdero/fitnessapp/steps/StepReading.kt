package com.obdero.fitnessapp.steps

import java.time.LocalDate

/**
 * One step-sensor reading, normalised across step counters and step detectors.
 *
 * @property value the counter's cumulative total or the detector's per-event
 *   increment (see [DailyStepCalculator]).
 * @property eventNanos the platform event timestamp.
 * @property bootCount the boot count the event arrived under (step counters
 *   only); null when unknown.
 * @property eventDay the local calendar day the event belongs to; null when the
 *   caller has no event clock.
 */
data class StepReading(
    val value: Long,
    val eventNanos: Long = 0L,
    val bootCount: Int? = null,
    val eventDay: LocalDate? = null
)
