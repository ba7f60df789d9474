/*
 * Suspends while countdown runs linearly from its current value to 0 over BANNER_MS, then hands
 * the achievement to onDismiss.
 */
package com.obdero.fitnessapp.ui.achievements

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import com.obdero.fitnessapp.data.Achievement

// Auto-advance countdown: animate the value down to 0 over 4s, then dismiss.
internal suspend fun runCountdownDismiss(
    countdown: Animatable<Float, AnimationVector1D>,
    onDismiss: (Achievement) -> Unit,
    a: Achievement,
) {
    countdown.animateTo(0f, tween(durationMillis = BANNER_MS, easing = LinearEasing))
    // Reached only when the animation finishes; cancellation skips this call.
    onDismiss(a)
}
