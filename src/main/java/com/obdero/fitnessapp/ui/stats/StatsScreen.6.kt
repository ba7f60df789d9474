package com.obdero.fitnessapp.ui.stats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBackground
import com.obdero.fitnessapp.ui.theme.FitBorder
import com.obdero.fitnessapp.ui.theme.FitChartMuted
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitTextMuted
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.units.UnitSystem

// Bar chart with tap-to-select, press-and-hold scrubbing and per-bar accessibility targets.
@Composable
private fun BarChart(
    bars: List<ChartBar>,
    metric: ChartMetric,
    selected: Int?,
    units: UnitSystem,
    onSelect: (Int?) -> Unit,
) {
    val max = niceCeiling(bars.maxOfOrNull { it.value(metric) } ?: 0.0)
    val sweep = remember { Animatable(0f) }
    // Keyed on the bars' start times and the metric, so the grow-in replays when the data range or
    // metric changes but not when only the selection changes.
    LaunchedEffect(bars.map { it.start }, metric) {
        // Snap to zero first so every replay grows the bars from the baseline instead of from
        // their current height.
        sweep.snapTo(0f)
        sweep.animateTo(1f, tween(durationMillis = 450))
    }
    val accent = FitAccent
    val barColor = FitChartMuted
    val gridColor = FitBorder
    val tipBg = FitTextPrimary
    val tipText = FitBackground
    val axisLabelStyle = FitType.micro.copy(color = FitTextMuted)
    val valueStyle = FitType.label.copy(color = accent)
    val tipStyle = FitType.label.copy(color = tipText)
    val textMeasurer = rememberTextMeasurer()
    val haptic = LocalHapticFeedback.current
    val hapticsEnabled = LocalAppSettings.current.hapticFeedback
    var scrubIndex by remember { mutableStateOf<Int?>(null) }
    val gutterWidth = 36.dp

    Column {
        Box(modifier = Modifier.fillMaxWidth().height(180.dp)) {
            // The canvas is hidden from accessibility; the per-bar boxes below carry the semantics.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics { }
                    .pointerInput(bars.size) {
                        // A tap outside any bar yields null and is skipped, so the current
                        // selection stays.
                        detectTapGestures { offset ->
                            barIndexAt(bars, offset.x, size.width.toFloat(), gutterWidth.toPx())?.let(onSelect)
                        }
                    }
                    .pointerInput(bars.size) {
                        // onPress fires at the start of every press and clears the tooltip. A long
                        // press outside any bar passes null to onSelect and clears the selection.
                        detectTapGestures(
                            onLongPress = { offset ->
                                val index = barIndexAt(bars, offset.x, size.width.toFloat(), gutterWidth.toPx())
                                if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                scrubIndex = index
                                onSelect(index)
                            },
                            onPress = { scrubIndex = null },
                        )
                    },
            ) {
                // Guide lines and Y-axis labels.
                val gutter = gutterWidth.toPx()
                val plotTop = 8.dp.toPx()
                // The plot runs from 8dp below the top to 14dp above the bottom. In the 180dp box
                // it is 158dp tall, with the baseline at 166dp.
                val plot = size.height - 22.dp.toPx()
                listOf(0.0, 0.5, 1.0).forEach { fraction ->
                    val y = plotTop + plot * (1 - fraction).toFloat()
                    drawLine(gridColor, Offset(gutter, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
                    val v = max * fraction
                    // Volume axis labels are formatted with units and rounded down. Other metrics
                    // are cut to whole numbers.
                    val text = if (metric == ChartMetric.VOLUME) unitShort(v, units, floor = true)
                               else v.toInt().toString()
                    val layout = textMeasurer.measure(text, style = axisLabelStyle)
                    drawText(layout, topLeft = Offset(0f, y - layout.size.height / 2f))
                }

                // Each bar owns an equal slot to the right of the gutter. The accessibility Row
                // and the x-axis Row use equal weights over the same width, so their cells line up
                // with these slots.
                val slot = (size.width - gutter) / bars.size
                // For example, a 360dp-wide chart with 7 bars gives 46.3dp slots and 15.7dp bars.
                // The 26dp cap only applies when there are few bars.
                val barW = (slot * 0.34f).coerceAtMost(26.dp.toPx())
                bars.forEachIndexed { i, bar ->
                    val value = bar.value(metric)
                    val color = if (i == selected) accent else barColor
                    // sweep scales every bar from 0 to full height during the grow-in.
                    val h = plot * (value / max).toFloat() * sweep.value
                    val cx = gutter + slot * i + slot / 2f
                    val start = Offset(cx - barW / 2f, plotTop + plot - h)
                    drawRoundRect(
                        color = color,
                        topLeft = start,
                        size = Size(barW, h),
                        cornerRadius = CornerRadius(barW.coerceAtMost(5.dp.toPx()) / 2f, barW.coerceAtMost(5.dp.toPx()) / 2f),
                    )
                    // Value labels appear only near the end of the sweep so they do not ride up
                    // with growing bars. Zero bars get no label.
                    if (value > 0 && sweep.value > 0.8f) {
                        val text = if (metric == ChartMetric.VOLUME) unitShort(value, units, floor = true)
                                   else value.toInt().toString()
                        val layout = textMeasurer.measure(text, style = valueStyle)
                        drawText(layout, topLeft = Offset(cx - layout.size.width / 2f, start.y - layout.size.height - 2.dp.toPx()))
                    }
                }

                // Tooltip for the bar being scrubbed.
                scrubIndex?.takeIf { it in bars.indices }?.let { index ->
                    val bar = bars[index]
                    val value = bar.value(metric)
                    val cx = gutter + slot * index + slot / 2f
                    val label = "${rollupLong(bar)}: ${valueText(metric, value, units)}"
                    val layout = textMeasurer.measure(label, style = tipStyle)
                    val pad = 6.dp.toPx()
                    val tipW = layout.size.width + pad * 2
                    // The tooltip is clamped inside the canvas. If it is wider than the canvas,
                    // coerceAtLeast runs last, so the left edge wins.
                    val tx = (cx - tipW / 2f).coerceAtMost(size.width - tipW).coerceAtLeast(0f)
                    drawRoundRect(tipBg, topLeft = Offset(tx, plotTop), size = Size(tipW, layout.size.height + pad),
                        cornerRadius = CornerRadius(8.dp.toPx(), 8.dp.toPx()))
                    drawText(layout, topLeft = Offset(tx + pad, plotTop + pad / 2))
                }
            }

            // Invisible per-bar targets over the plot that carry the accessibility semantics.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = gutterWidth)
                    .semantics(mergeDescendants = false) {
                        barChartMetricSemantics(metric, this)
                    },
            ) {
                bars.forEachIndexed { i, bar ->
                    val day = if (bar.isMonth()) FitDates.monthYear(bar.start) else FitDates.dayLong(bar.start)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .semantics {
                                barChartBarSemantics(day, metric, bar, units, i, selected, onSelect)
                            },
                    )
                }
            }
        }

        Spacer(Modifier.height(FitSpacing.S))

        // X-axis labels; the scrubbed bar, else the selected one, is highlighted.
        Row(modifier = Modifier.fillMaxWidth().padding(start = gutterWidth).clearAndSetSemantics { }) {
            bars.forEachIndexed { i, bar ->
                Text(
                    bar.label,
                    style = FitType.caption,
                    color = if (i == (scrubIndex ?: selected)) accent else FitTextMuted,
                    textAlign = TextAlign.Center,
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier.weight(1f).wrapContentWidth(unbounded = true),
                )
            }
        }
    }
}
