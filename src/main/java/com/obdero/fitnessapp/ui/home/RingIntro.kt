package com.obdero.fitnessapp.ui.home

/**
 * Process-scoped flag recording whether the Home progress-ring intro has
 * already played.
 */
internal object RingIntro {
    /**
     * Held only in memory, so a new process starts it false and the intro plays again.
     */
    var played: Boolean = false
}
