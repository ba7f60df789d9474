package com.obdero.fitnessapp.ui.brand

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.withFrameMillis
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

/**
 * Drives [clock] from the frame clock until cancelled, continuing from its elapsed time. With the
 * system's animations off it only marks the clock as reduced-motion and returns.
 */
internal suspend fun oduClockTicker(clock: OduClock, context: Context) {
    clock.reducedMotion = animationsOff(context)
    if (clock.reducedMotion) return
    val start = withFrameMillis { it } - clock.elapsedMs
    while (true) {
        withFrameMillis { clock.elapsedMs = it - start }
    }
}

/**
 * True when the system animator duration scale is 0, i.e. the OS
 * animations-off setting is on.
 */
internal fun animationsOff(context: Context): Boolean =
    Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) == 0f
