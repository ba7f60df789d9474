package com.obdero.fitnessapp.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.levels.rememberAnimationsOff

/**
 * A reusable circular progress ring.
 *
 * [progress] runs 0f..1f and is clamped to that range. [trackColor] defaults to
 * the M3 onSurface role at low alpha. Content goes in the [centerContent] slot,
 * centered on the arc.
 *
 * The Canvas reads the animated arc value inside its draw phase.
 */
/** Ring sweep duration. */
private const val RING_ANIMATION_DURATION_MS = 400

@Composable
fun ProgressRing(
    progress: Float,
    color: Color,
    modifier: Modifier = Modifier,
    trackColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
    strokeWidth: Dp = 10.dp,
    animateIn: Boolean = true,
    startMarker: Boolean = false,
    shimmer: Boolean = false,
    centerContent: @Composable () -> Unit = {},
) {
    // One orbiting highlight at >50% fill — the sweepGradient IS the moving
    // highlight (no hand-built rotation). Off when animations are turned off.
    val showShimmer = shimmer && progress > 0.5f && !rememberAnimationsOff()
    // A phase of −1 means the shimmer is off. The draw block tests for this value with
    // shimmerPhase >= 0f, so any real phase must stay within 0..1.
    val shimmerPhase = if (showShimmer) {
        rememberInfiniteTransition(label = "ringShimmer")
            .animateFloat(
                0f, 1f,
                infiniteRepeatable(tween(3_200, easing = LinearEasing)),
                label = "shimmerAt",
            ).value
    } else {
        -1f
    }
    // animateIn plays a one-shot 400ms sweep from 0 on first composition;
    // otherwise the ring animates value changes.
    val animated = remember { Animatable(if (animateIn) 0f else progress.coerceIn(0f, 1f)) }
    // Each change to progress restarts the tween from the current animated value. When animateIn
    // is false, the first run targets the starting value, so nothing visibly moves.
    LaunchedEffect(progress) {
        animated.animateTo(
            progress.coerceIn(0f, 1f),
            tween(RING_ANIMATION_DURATION_MS, easing = FastOutSlowInEasing),
        )
    }
    // The draw lambda is remembered on its inputs; px values are derived per draw.
    val draw: DrawScope.() -> Unit = remember(strokeWidth, trackColor, color, animated, shimmerPhase, startMarker) {
        {
            val strokePx = strokeWidth.toPx()
            // Subtracting one stroke width keeps the stroke inside the canvas, because half the
            // stroke falls outside the arc path on each side. For example, a 100×80 px canvas with
            // a 10 px stroke gives a 70 px diameter with its top-left corner at (15, 5).
            val diameter = minOf(size.width, size.height) - strokePx
            val arcTopLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f)
            val arcSize = Size(diameter, diameter)
            val arcStroke = Stroke(strokePx, cap = StrokeCap.Round)
            // The full track is drawn first so the filled arc paints over it.
            drawArc(
                color = trackColor,
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = arcStroke,
            )
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = animated.value * 360f,
                useCenter = false,
                topLeft = arcTopLeft,
                size = arcSize,
                style = arcStroke,
            )
            // Orbiting highlight: a sweep-gradient glint advancing clockwise past
            // the 12-o'clock origin, 28° wide, confined to the filled arc.
            if (shimmerPhase >= 0f) {
                // This uses the animated sweep rather than progress, so the glint stays inside the
                // fill during the sweep-in.
                val drawn = animated.value * 360f
                val glintWidth = 28f
                // Worked example: at 75% fill, drawn is 270°, so the glint travels over 270 − 28 =
                // 242°. At phase 0.5 it starts at −90 + 121 = 31°. Subtracting the width keeps the
                // glint's far end at or before the fill's end. Below 28° of fill, the travel
                // clamps to 0 and the glint stays at 12 o'clock.
                val glintStart = -90f + (drawn - glintWidth).coerceAtLeast(0f) * shimmerPhase
                drawArc(
                    brush = Brush.sweepGradient(
                        listOf(Color.Transparent, Color.White.copy(alpha = 0.55f), Color.Transparent),
                        center = Offset(size.width / 2f, size.height / 2f),
                    ),
                    startAngle = glintStart,
                    sweepAngle = glintWidth,
                    useCenter = false,
                    topLeft = arcTopLeft,
                    size = arcSize,
                    alpha = 0.9f,
                    style = arcStroke,
                )
            }
            // Start marker: a small rounded tick at 12 o'clock.
            if (startMarker) {
                val tickLen = strokePx * 2f
                val tickLeft = size.width / 2f - tickLen / 2f
                // The tick's top lines up with the stroke's outer edge, and its height equals one
                // stroke width. This makes the tick cover the ring band at 12 o'clock.
                val tickTop = arcTopLeft.y - strokePx / 2f
                drawRoundRect(
                    color = color,
                    topLeft = Offset(tickLeft, tickTop),
                    size = Size(tickLen, strokePx),
                    cornerRadius = CornerRadius(strokePx / 2f),
                )
            }
        }
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize(), onDraw = draw)
        centerContent()
    }
}

/**
 * A ring stat: a circular progress gauge with the VALUE at its center and the
 * label BELOW.
 */
@Composable
fun RingStat(
    label: String,
    value: String,
    progress: Float,
    color: Color,
    trackColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
    size: Dp = 84.dp,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // RingStat leaves animateIn at its default of true, so every ring sweeps in from 0.
        ProgressRing(
            progress = progress,
            color = color,
            trackColor = trackColor,
            modifier = Modifier.size(size),
            centerContent = { Text(value, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface) },
        )
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}
