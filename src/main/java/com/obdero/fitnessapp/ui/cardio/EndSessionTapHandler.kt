/*
 * Gives a pointer input handler whose empty tap callback detects taps but triggers no action.
 */
package com.obdero.fitnessapp.ui.cardio

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Consumes taps without acting on them. */
internal val endSessionTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    detectTapGestures(onTap = { })
}
