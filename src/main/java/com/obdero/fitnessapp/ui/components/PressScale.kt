package com.obdero.fitnessapp.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

private const val PRESSED_SCALE = 0.96f
private const val PRESS_SCALE_DURATION_MS = 120

/** Tactile press feedback: a card / tappable surface scales to [PRESSED_SCALE] while the
 *  finger is down, then animates back to full size.
 *
 *  Reads the same [interactionSource] the surface's tap handler uses, so pass that handler
 *  the same instance. */
fun Modifier.pressScale(interactionSource: MutableInteractionSource): Modifier = composed {
    val pressed by interactionSource.collectIsPressedAsState()
    // Press and release both animate over the same 120 ms tween, so a quick release starts
    // shrinking back from the current scale rather than jumping.
    val scale by animateFloatAsState(
        targetValue = if (pressed) PRESSED_SCALE else 1f,
        animationSpec = tween(durationMillis = PRESS_SCALE_DURATION_MS),
        label = "pressScale",
    )
    // graphicsLayer scales only at draw time, so layout size and neighbouring items stay put while
    // the surface shrinks about its centre.
    graphicsLayer(scaleX = scale, scaleY = scale)
}

/** A remembered [MutableInteractionSource] for a surface that wants [pressScale] without
 *  tracking its own interactions manually — hand it to both [pressScale] and a `clickable`
 *  call. */
@Composable
fun rememberPressScaleInteractionSource(): MutableInteractionSource =
    remember { MutableInteractionSource() }
