/*
 * Reasons stored with a paused session state.
 */
package com.obdero.fitnessapp.service

enum class PauseReason {
    MANUAL,
    AUTO_STILL,
    RECOVERED
}
