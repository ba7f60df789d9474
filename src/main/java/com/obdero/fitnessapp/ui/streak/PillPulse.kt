package com.obdero.fitnessapp.ui.streak

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Small overshoot beat, then settle back to rest size.
internal suspend fun pillPulse(pulse: Animatable<Float, AnimationVector1D>) {
    // Grows 15% over 200 ms, then settles in 250 ms, 450 ms total.
    pulse.animateTo(1.15f, tween(200))
    pulse.animateTo(1.0f, tween(250))
}
