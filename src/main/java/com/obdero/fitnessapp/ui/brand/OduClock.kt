package com.obdero.fitnessapp.ui.brand

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * Observable state for [TheOduLockup]: the elapsed playhead and whether motion is reduced.
 */
class OduClock(elapsedMs: Long = 0L, reducedMotion: Boolean = false) {
    /**
     * Snapshot state, so composables reading elapsedMs or reducedMotion recompose when they
     * change. The Long state avoids boxing.
     */
    private val elapsedMsState = mutableLongStateOf(elapsedMs)
    private val reducedMotionState = mutableStateOf(reducedMotion)

    var elapsedMs: Long
        get() = elapsedMsState.longValue
        /**
         * Only code in this module moves the playhead; other callers read it.
         */
        internal set(value) {
            elapsedMsState.longValue = value
        }

    var reducedMotion: Boolean
        get() = reducedMotionState.value
        internal set(value) {
            reducedMotionState.value = value
        }
}
