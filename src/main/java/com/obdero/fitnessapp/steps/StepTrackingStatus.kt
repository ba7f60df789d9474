/*
 * The three states step tracking can report.
 */
package com.obdero.fitnessapp.steps

enum class StepTrackingStatus {
    ACTIVE,
    NEEDS_PERMISSION,
    NO_SENSOR,
}
