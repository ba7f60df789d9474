package com.obdero.fitnessapp.ui.route

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

internal suspend fun scrollToPosition(
  density: Density,
  scroll: ScrollState,
  position: Double,
  viewport: Float
) {
  // Scroll so the position sits 40% of the way into the viewport.
  val targetPx: Int =
    with(receiver = density) {
        (xOf(position) - (viewport * 0.4f).dp).toPx().roundToInt()
      }
      .coerceAtLeast(minimumValue = 0)
  // Positions within the first 40% of the viewport give a negative target, which is clamped to 0,
  // the scroll start.
  scroll.scrollTo(value = targetPx)
}
