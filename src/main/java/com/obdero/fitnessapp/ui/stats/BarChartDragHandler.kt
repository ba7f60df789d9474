/*
 * Turns horizontal drags on a bar chart into a scrub index held in shared state. Each pointer x is
 * mapped to a bar by barChartIndexAt, using the current width and the gutter converted from dp to
 * pixels. The state is written on drag start and on moves, then cleared on end or cancel.
 */
package com.obdero.fitnessapp.ui.stats

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// Scrubbing across the chart highlights the bar under the pointer; releasing selects it.
internal class BarChartDragHandler(
    private val gutter: Float,
    private val bars: List<ChartBar>,
    private val scrub: MutableState<Int?>,
    private val onSelect: (Int) -> Unit,
    private val hapticsOn: Boolean,
    private val haptics: HapticFeedback,
) : PointerInputEventHandler {
    /**
     * Size is read on each event, so the mapping follows the chart's current width.
     */
    override suspend fun PointerInputScope.invoke() {
        // Only a drag that ends passes the last index to onSelect. A cancelled drag selects
        // nothing.
        detectHorizontalDragGestures(
            onDragStart = { pos ->
                scrub.value = barChartIndexAt(
                    bars,
                    pos.x,
                    size.width.toFloat(),
                    gutter.dp.toPx(),
                )
            },
            onHorizontalDrag = { change, _ ->
                val index = barChartIndexAt(
                    bars,
                    change.position.x,
                    size.width.toFloat(),
                    gutter.dp.toPx(),
                )
                if (index != scrub.value) {
                    // This runs only when the pointer crosses into another bar, so the haptic tick
                    // fires once per bar.
                    scrub.value = index
                    if (hapticsOn) {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    }
                }
            },
            onDragEnd = {
                scrub.value?.let(onSelect)
                scrub.value = null
            },
            onDragCancel = { scrub.value = null },
        )
    }
}
