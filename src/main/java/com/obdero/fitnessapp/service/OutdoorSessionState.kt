/*
 * Lifecycle states of an outdoor session, from setup to end.
 */
package com.obdero.fitnessapp.service

enum class OutdoorSessionState {
    IDLE,
    WAITING_FOR_GPS,
    COUNTDOWN,
    ACTIVE,
    PAUSED,
    ENDED
}
