/*
 * Animates a hold value linearly up to 1 and then runs the unlock callback.
 */
package com.obdero.fitnessapp.ui.cardio

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun fillHold(hold: Animatable<Float, AnimationVector1D>, onUnlock: () -> Unit) {
    // The tween always lasts 1000 ms, even if the value starts above 0, so a fill from 0.5 still
    // takes one second.
    hold.animateTo(1f, tween(durationMillis = 1000, easing = LinearEasing))
    // Not reached if the animation is cancelled first, because animateTo then throws.
    onUnlock()
}
