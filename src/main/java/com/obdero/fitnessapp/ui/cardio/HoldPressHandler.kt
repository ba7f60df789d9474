package com.obdero.fitnessapp.ui.cardio

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fills the [hold] animation while the finger stays down, unlocking at 1s; releasing early snaps it back. */
internal suspend fun PressGestureScope.handleHoldPress(
    scope: CoroutineScope,
    hold: Animatable<Float, AnimationVector1D>,
    onUnlock: () -> Unit,
    @Suppress("UNUSED_PARAMETER") offset: Offset,
) {
    // The fill runs in its own coroutine so it continues while this waits for release.
    val filling = scope.launch { fillHold(hold, onUnlock) }
    tryAwaitRelease()
    // A full fill has already unlocked, so only partial holds are cancelled and rewound.
    if (hold.value < 1f) {
        filling.cancel()
        scope.launch { resetHold(hold) }
    }
}
