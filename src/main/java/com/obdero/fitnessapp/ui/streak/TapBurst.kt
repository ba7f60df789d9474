/*
 * Runs one burst animation from 0 to 1 over 650 ms at constant speed.
 */
package com.obdero.fitnessapp.ui.streak

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun tapBurst(burst: Animatable<Float, AnimationVector1D>) {
    // Snapping first restarts from zero, even mid-animation.
    burst.snapTo(0f)
    burst.animateTo(
        1f,
        tween(durationMillis = 650, easing = LinearEasing),
    )
}
