package com.obdero.fitnessapp.ui.cardio

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Swallows all taps while the lock overlay is showing. */
internal val sessionLockTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    // Taps are consumed without action, so controls underneath stay unreachable.
    detectTapGestures(onTap = { })
}
