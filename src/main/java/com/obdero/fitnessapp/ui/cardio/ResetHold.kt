/*
 * Animates a hold value back to 0 with a short 150 ms tween.
 */
package com.obdero.fitnessapp.ui.cardio

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun resetHold(hold: Animatable<Float, AnimationVector1D>) {
    hold.animateTo(0f, tween(durationMillis = 150))
}
