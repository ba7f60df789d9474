package com.obdero.fitnessapp.ui.streak

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import com.obdero.fitnessapp.streak.StreakUi

// Smaller bounce while the streak is zero, a bigger one once it has started.
internal suspend fun tapPulse(
    pulse: Animatable<Float, AnimationVector1D>,
    ui: StreakUi,
) {
    // Peak is 1.12 at streak 0, otherwise 1.3; 180 ms up, 320 ms back, 500 ms total.
    pulse.animateTo(if (ui.streak == 0) 1.12f else 1.3f, tween(180))
    pulse.animateTo(1.0f, tween(320))
}
