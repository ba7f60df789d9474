package com.obdero.fitnessapp.ui.home

import com.obdero.fitnessapp.steps.StepTrackingStatus

/**
 * Today's step count, the current [StepTrackingStatus], and whether the step
 * sensor is not reporting.
 */
private data class StepData(
    val steps: Int,
    val status: StepTrackingStatus,
    val notReporting: Boolean,
)
