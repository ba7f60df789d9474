package com.obdero.fitnessapp.ui.stats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.stats.PeriodDetail
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.units.UnitSystem

/**
 * Uses the same slot width as drawBarChart, so a touch maps to the bar drawn under it. For
 * example, width 300, left 40 and 4 bars give slots of 65; x = 200 gives 160 / 65 = 2.46, so index
 * 2. Touches past either end clamp to the first or last bar.
 */
private fun barChartIndexAt(bars: List<ChartBar>, x: Float, width: Float, left: Float): Int? {
    if (bars.isEmpty()) return null
    val slot = (width - left) / bars.size
    return ((x - left) / slot).toInt().coerceIn(0, bars.lastIndex)
}

// Empty block for clearAndSetSemantics, hiding the node from accessibility services.
private fun SemanticsPropertyReceiver.removeBarChartSemantics() {}

private fun DrawScope.drawBarChart(
    bars: List<ChartBar>,
    gutter: Dp,
    top: Double,
    selected: Int?,
    gridColor: Color,
    measurer: TextMeasurer,
    metric: ChartMetric,
    units: UnitSystem,
    axisText: TextStyle,
    scrub: Int?,
    grow: Float,
    accent: Color,
    barColor: Color,
    valueText: TextStyle,
    tooltipText: TextStyle,
    tooltipBg: Color,
) {
    if (bars.isEmpty()) return
    val left = gutter.toPx()
    // The 22dp band above the plot holds the scrub tooltip and the value label.
    val plotTop = 22.dp.toPx()
    val plotH = size.height - plotTop

    // Grid lines sit at zero, half and top. top must be positive, since frac / top divides by it.
    for (frac in listOf(0.0, top / 2.0, top)) {
        val y = plotTop + plotH * (1f - (frac / top).toFloat())
        drawLine(
            gridColor, Offset(left, y), Offset(size.width, y),
            1.dp.toPx(),
            pathEffect = if (frac == 0.0) null else PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
        )
        val txt = measurer.measure(chartLabel(metric, frac, units), axisText)
        drawText(txt, topLeft = Offset(0f, y - txt.size.height / 2f))
    }

    val slot = (size.width - left) / bars.size
    // The bar takes 60% of its slot, capped at 28dp so a few bars don't become slabs.
    val barW = (slot * 0.6f).coerceAtMost(28.dp.toPx())
    // While scrubbing, the scrubbed bar takes the highlight instead of the selected one.
    val activeIndex = scrub ?: selected

    bars.forEachIndexed { i, b ->
        val v = b.value(metric)
        // Height grows with the entry animation; the minimum height keeps zero bars visible.
        val barH = (plotH * (v / top).toFloat() * grow).coerceAtLeast(3.dp.toPx())
        val barX = left + slot * i + (slot - barW) / 2f
        val color = if (activeIndex != null && i == activeIndex) accent else barColor
        val y = plotTop + plotH - barH
        // Capping the radius at half the bar width keeps narrow bars from overlapping corners.
        val cr = 6.dp.toPx().coerceAtMost(barW / 2f)
        drawRoundRect(color, Offset(barX, y), Size(barW, barH), CornerRadius(cr, cr))

        // Value label above the selected bar, hidden while scrubbing.
        if (selected != null && i == selected && scrub == null) {
            val label = measurer.measure(chartLabel(metric, v, units), valueText)
            // The label is centred on the bar but clamped to stay within the plot's horizontal
            // bounds.
            val lx = (barX + barW / 2f - label.size.width / 2f)
                .coerceIn(left, size.width - label.size.width)
            drawText(label, topLeft = Offset(lx, plotTop + plotH - barH - label.size.height - 4.dp.toPx()))
        }
    }

    // Scrub tooltip: the bar's date and value in a pill at the top of the chart.
    val r = scrub
    if (r != null) {
        // r must be a valid index, because it is not clamped here.
        val b = bars[r]
        val day = if (b.isMonth()) FitDates.month(b.start) else FitDates.dayShort(b.start)
        val text = "$day · ${formatMetric(metric, b.value(metric), units, true)}"
        val layout = measurer.measure(text, tooltipText)
        val padH = 8.dp.toPx()
        val w = layout.size.width + padH * 2f
        val h = layout.size.height + padH
        val cx = left + slot * r + slot / 2f
        // The pill is clamped so it stays fully on the canvas near either edge.
        val tx = (cx - w / 2f).coerceIn(0f, size.width - w)
        drawRoundRect(tooltipBg, Offset(tx, 0f), Size(w, h), CornerRadius(h / 2f, h / 2f))
        drawText(layout, topLeft = Offset(tx + padH, padH / 2f))
    }
}

private fun SemanticsPropertyReceiver.barChartSemantics(metric: ChartMetric) {
    contentDescription = metric.label + " chart"
}

private fun SemanticsPropertyReceiver.barSemantics(
    day: String,
    metric: ChartMetric,
    bar: ChartBar,
    units: UnitSystem,
    i: Int,
    selected: Int?,
    onSelect: (Int) -> Unit,
) {
    contentDescription = day + ", " + formatMetric(metric, bar.value(metric), units, true)
    this.selected = selected != null && i == selected
    onClick(label = "Show this " + (if (bar.isMonth()) "month" else "day")) {
        onSelect(i)
        // Returning true reports that the click action was handled.
        true
    }
}

@Composable
private fun DetailCard(
    detail: PeriodDetail,
    units: UnitSystem,
    onSessionClick: (String, Long) -> Unit,
    onViewDays: (Long) -> Unit,
) {
    FitCard(Modifier.fillMaxWidth()) {
        detailCardContent(detail, units, onViewDays, onSessionClick, this)
    }
}
