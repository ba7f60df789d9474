/*
 * Shows activity statistics as one scrolling list driven by the view model's uiState: a top bar
 * with a period menu and share button, metric chips, lifetime tiles, the period headline over a
 * bar chart, the detail of the picked bar, and records. User choices flow up as callbacks to the
 * view model and come back as a new state, which recomposes the list. The bar chart draws on a
 * Canvas. Its tap, long-press and drag handlers share one scrub state with the drawing code, and
 * invisible per-bar boxes give accessibility services something to read and click. Pure helpers at
 * the end turn metric values into labels, headline numbers, axis ticks and share text.
 */
package com.obdero.fitnessapp.ui.stats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.outlined.AllInclusive
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obdero.fitnessapp.data.CardioSession
import com.obdero.fitnessapp.stats.DetailSession
import com.obdero.fitnessapp.stats.PeriodDetail
import com.obdero.fitnessapp.ui.cardio.sessionDistanceLine
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.design.EmptyState
import com.obdero.fitnessapp.ui.design.FilterChips
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.MetricTile
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.design.shareText
import com.obdero.fitnessapp.ui.home.activityIcon
import com.obdero.fitnessapp.ui.home.activityTint
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBackground
import com.obdero.fitnessapp.ui.theme.FitBorder
import com.obdero.fitnessapp.ui.theme.FitChartMuted
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitTextMuted
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitTextMuted
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.fitWarning
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.launch

/**
 * Stats list for the chosen period and metric. Session taps pass the session's type and id
 * upward.
 */
@Composable
fun StatsScreen(
    viewModel: StatsViewModel,
    onSessionClick: (type: String, id: Long) -> Unit
) {
    // Each new uiState value recomposes the screen, and every item below reads this one snapshot.
    val state by viewModel.uiState.collectAsState()
    val settings = LocalAppSettings.current
    val units = settings.unitSystem
    val context = LocalContext.current
    val snackbarHostState = LocalSnackbarHostState.current
    // The scope belongs to this composition, so a snackbar launched from a click handler is
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Items are added in this order: top bar, chips, then either the empty state or the stats,
    // detail, records and record rows.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m)
    ) {
        item {
            TopBar(
                title = "Stats",
                actions = {
                    PeriodPill(state.period, PeriodSetter(viewModel))
                    Spacer(Modifier.width(FitSpacing.s))
                    HeaderIconButton(
                        icon = Icons.Outlined.Share,
                        contentDescription = "Share stats",
                        onClick = {
                            if (!settings.shareActivityData) {
                                // Sharing personal activity data needs the user's consent setting.
                                scope.launch { SharingOffSnackbar(snackbarHostState).show() }
                            } else {
                                // The share text is built from the same state snapshot that is on
                                // screen, so it matches the visible period and metric.
                                context.shareText("My TheODU stats", shareSummary(state, units))
                            }
                        }
                    )
                }
            )
        }
        // One chip per ChartMetric entry. Picking a chip changes state.metric, which drives the
        // headline, chart and best-day tile.
        item {
            FilterChips(
                options = ChartMetric.entries,
                selected = state.metric,
                label = { it.label },
                onSelect = MetricSetter(viewModel)
            )
        }
        // With no workouts and no steps recorded yet, a single empty-state item
        // replaces the rest of the stats.
        if (!state.loading && state.lifetimeSessions == 0 && state.lifetimeSteps == 0) {
            // The loading check stops the empty state from appearing before the first totals
            // arrive.
            item { EmptyStatsContent() }
            // Returning from the builder lambda stops any later item from being added to the list.
            return@LazyColumn
        }
        // The lifetime tiles always show steps, distance and calories, whatever metric is chosen.
        item { lifetimeStatsItem(units, state) }
        item { periodSelectorItem(units, viewModel, state) }
        state.detail?.let { detail ->
            item(key = "detail") {
                // The fixed key keeps the detail item's identity when the chosen bar changes,
                // rather than treating it as a new item.
                periodDetailItems(detail, units, onSessionClick, viewModel)
            }
        }
        // The records tile row shows even with no best value, and falls back to a dash.
        item { recordsItem(units, state) }
        // The header is added only if at least one of the two record rows below will follow it.
        if (state.longestSession != null || state.fastestOutdoor != null) {
            item { recordsHeader() }
        }
        state.longestSession?.let { longestSession ->
            item { longestSessionItem(longestSession, onSessionClick) }
        }
        state.fastestOutdoor?.let { fastestOutdoor ->
            item { fastestOutdoorItem(fastestOutdoor, units, onSessionClick) }
        }
    }
}

/** What the screen shows before anything is recorded. */
@Composable
private fun EmptyStatsContent() {
    EmptyState(
        icon = Icons.Outlined.BarChart,
        title = "No stats yet",
        body = "Your steps and sessions will show up here once you walk or log one.",
    )
}

/** Everything recorded so far: steps, distance and calories. */
@Composable
private fun lifetimeStatsItem(units: UnitSystem, state: StatsUiState) {
    // An IntrinsicSize.Min height with fillMaxHeight on each tile makes all three tiles as tall as
    // the tallest one.
    Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
    ) {
        // Equal weights split the row into three equal widths, whatever the length of each value.
        MetricTile(Units.count(state.lifetimeSteps), "Steps, all time", Modifier.weight(1f).fillMaxHeight())
        MetricTile(Units.distance(state.lifetimeDistanceMeters, units), "Distance, all time", Modifier.weight(1f).fillMaxHeight())
        MetricTile(Units.calories(state.lifetimeCalories), "kcal, all time", Modifier.weight(1f).fillMaxHeight())
    }
}

/** The period's total with its change, over the chart whose bars pick a day or month. */
@Composable
private fun periodSelectorItem(units: UnitSystem, viewModel: StatsViewModel, state: StatsUiState) {
    Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.m)) {
        Headline(state, units)
        // Remembering the callback by viewModel keeps the same instance across recompositions
        // until the view model itself changes.
        ChartCard(state, units, onSelect = remember(viewModel) { BarSelector(viewModel) })
    }
}

/** The tapped day's or month's detail; a month opens its days. */
@Composable
private fun periodDetailItems(
    detail: PeriodDetail,
    units: UnitSystem,
    onSessionClick: (String, Long) -> Unit,
    viewModel: StatsViewModel,
) {
    // The opener is remembered per view model, like the bar selector, so a recomposition does not
    // create a new one.
    DetailCard(detail, units, onSessionClick, onViewDays = remember(viewModel) { MonthOpener(viewModel) })
}

/** The period's best day (best month in a year) beside the metric's lifetime total. */
@Composable
private fun recordsItem(units: UnitSystem, state: StatsUiState) {
    // best is null when the period has no value to rank, and the tile then shows a dash.
    val best = state.best
    Row(
        modifier = Modifier.height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
    ) {
        MetricTile(
            value = best?.let { formatMetric(state.metric, it.value, units) } ?: "\u2013",
            label = if (state.period == StatsPeriod.YEAR) "Best month" else "Best day",
            icon = Icons.Outlined.EmojiEvents,
            tint = fitWarning,
            supporting = when {
                // With no best entry, the supporting text names the period in lower case.
                best == null -> "Nothing yet this ${state.period.label.lowercase()}"
                // A month record shows its month. A day record shows the weekday followed by the
                // short date.
                best.isMonth -> FitDates.month(best.start)
                else -> "${FitDates.weekday(best.start)}, ${FitDates.short(best.start)}"
            },
            modifier = Modifier.weight(1f).fillMaxHeight(),
        )
        // Pluralises on the exact count: 1 gives "1 session", while 0 or 2 give "sessions".
        MetricTile(
            value = formatMetric(state.metric, state.lifetimeMetric, units),
            label = "Lifetime",
            icon = Icons.Outlined.AllInclusive,
            tint = fitAccent,
            supporting = "${Units.count(state.lifetimeSessions)} session${if (state.lifetimeSessions == 1) "" else "s"}",
            modifier = Modifier.weight(1f).fillMaxHeight(),
        )
    }
}

@Composable
private fun recordsHeader() {
    // Section title shown only when a longest or fastest session row follows.
    SectionHeader("Records")
}

@Composable
private fun longestSessionItem(session: CardioSession, onSessionClick: (String, Long) -> Unit) {
    // The title shows the session's active seconds as a clock. A tap reports the session's type
    // and id so the caller can open it.
    ListRow(
        icon = Icons.Outlined.Timer,
        iconTint = fitAccent,
        title = "Longest session: ${Units.durationClock(session.activeSec)}",
        subtitle = "${session.name} \u00b7 ${FitDates.long(session.date)}",
        onClick = { onSessionClick(session.type, session.id) },
    )
}

@Composable
private fun fastestOutdoorItem(session: CardioSession, units: UnitSystem, onSessionClick: (String, Long) -> Unit) {
    // Pace and distance are formatted in the user's unit system. A tap opens the session like the
    // longest-session row.
    ListRow(
        icon = Icons.AutoMirrored.Outlined.TrendingUp,
        iconTint = fitWarning,
        title = "Fastest pace: ${Units.pace(session.avgPace, units)}",
        subtitle = "${Units.distance(session.distanceMeters, units)} \u00b7 ${FitDates.long(session.date)}",
        onClick = { onSessionClick(session.type, session.id) },
    )
}

/** Clickable chip that shows the current period and opens a menu to choose another one. */
@Composable
private fun PeriodPill(period: StatsPeriod, onSelect: (StatsPeriod) -> Unit) {
    // Menu open flag, remembered across recompositions. It is reset by a dismiss or a pick.
    var open by remember { mutableStateOf(false) }
    // TopStart alignment anchors the dropdown to the pill's top-left corner.
    Box(contentAlignment = Alignment.TopStart) {
        // Clip comes before background and clickable, so both the fill and the ripple keep the
        // pill shape. Padding comes after clickable, so the whole pill, padding included, is the
        // tap target.
        Row(
            Modifier
                .clip(FitShapes.pill)
                .background(fitSurface)
                .border(1.dp, fitBorder, FitShapes.pill)
                .clickable(role = Role.Button, onClickLabel = "Change period") { open = true }
                .padding(start = FitSpacing.m, top = FitSpacing.s, end = FitSpacing.s, bottom = FitSpacing.s)
                .semantics { contentDescription = "Period: ${period.label}" },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = period.label, style = FitType.label, color = fitTextPrimary)
            // The arrow is decorative. The row's contentDescription already announces the period.
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = fitTextSecondary,
            )
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = fitSurface) {
            // Lists every StatsPeriod and colours the current one with the accent. A pick reports
            // upward, then closes the menu.
            StatsPeriod.entries.forEach { p ->
                DropdownMenuItem(
                    text = { Text(p.label, color = if (p == period) fitAccent else fitTextPrimary) },
                    onClick = {
                        onSelect(p)
                        open = false
                    },
                )
            }
        }
    }
}

@Composable
private fun Headline(state: StatsUiState, units: UnitSystem) {
    // Bottom alignment lines the headline caption up with the change label on the right.
    Row(verticalAlignment = Alignment.Bottom) {
        // The weight gives the value column all the width the change column does not need.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            // Shrinks down to 20sp so a long value stays on one line.
            BasicText(
                text = bigValue(state.metric, state.metricTotal, units),
                style = FitType.number.copy(color = fitTextPrimary),
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = 20.sp,
                    maxFontSize = FitType.number.fontSize,
                ),
            )
            // The caption is the unit word plus either "in" and the shown month, or the period's
            // lower-cased eyebrow when no month is shown.
            Text(
                text = unitWord(state.metric, units) + " " +
                    (state.monthShown?.let { "in " + FitDates.monthYear(it) }
                        ?: state.period.eyebrow.lowercase()),
                color = fitTextSecondary,
                style = FitType.caption,
            )
            if (state.metric == ChartMetric.CALORIES) {
                // Estimated value — disclose the accuracy.
                Text(
                    text = "Active calories, estimated from your steps, speed and weight. Phone-based estimates can be off by 20% or more.",
                    modifier = Modifier.padding(top = FitSpacing.xs),
                    color = fitTextMuted,
                    style = FitType.caption,
                )
            }
        }
        // With no change percent, the right-hand column is left out and the value column takes the
        // full width.
        state.changePercent?.let { pct ->
            Spacer(Modifier.width(FitSpacing.m))
            // Zero counts as a rise, so 0 shows an up arrow in the success colour.
            val up = pct >= 0
            // Merge the arrow, percent and label into one announcement.
            Column(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                horizontalAlignment = Alignment.End,
            ) {
                // The arrow shows the direction, so color is never the only cue.
                Text(
                    text = (if (up) "\u2191" else "\u2193") + " ${abs(pct)}%",
                    color = if (up) fitSuccess else fitError,
                    style = FitType.h3,
                )
                // Right-aligned so a label that wraps stays flush with the percent above it.
                Text(
                    text = state.changeLabel,
                    color = fitTextSecondary,
                    style = FitType.caption,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

// Wraps the bar chart in a full-width card and feeds it the current stats state.
@Composable
private fun ChartCard(state: StatsUiState, units: UnitSystem, onSelect: (Int) -> Unit) {
    // The card fills the width so the chart's slot maths uses the full card.
    FitCard(Modifier.fillMaxWidth()) {
        // The chart can report a null index, which is dropped here, so only a real bar index
        // reaches onSelect.
        BarChart(state.bars, state.metric, state.selectedBar, units) { index -> index?.let(onSelect) }
    }
}

// Bar chart with tap-to-select, press-and-hold scrubbing and per-bar accessibility targets.
@Composable
private fun BarChart(
    bars: List<ChartBar>,
    metric: ChartMetric,
    selected: Int?,
    units: UnitSystem,
    onSelect: (Int?) -> Unit,
) {
    // The Y-axis top is the largest bar value rounded up to a tidy number. For example, a peak of
    // 7,340 steps gives 10,000. An empty chart gives 1.0.
    val max = niceCeiling(bars.maxOfOrNull { it.value(metric) } ?: 0.0)
    val sweep = remember { Animatable(0f) }
    // Keyed on the bars' start dates and the metric, so the grow animation replays on a new period
    // or metric but not when only the selection changes.
    LaunchedEffect(bars.map { it.start }, metric) {
        // Snapping to 0 first makes the bars regrow from the baseline every time instead of
        // continuing from their current height.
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
    // The measurer caches text layouts that the draw lambda measures each frame.
    val textMeasurer = rememberTextMeasurer()
    val haptic = LocalHapticFeedback.current
    val hapticsEnabled = LocalAppSettings.current.hapticFeedback
    // The scrub index is kept as a MutableState object so the drag handler can be given the same
    // state to write. The delegate reads it here. Null means no scrub is in progress.
    val scrub = remember { mutableStateOf<Int?>(null) }
    var scrubIndex by scrub
    // The same gutter is used for hit testing, drawing, the semantics row padding and the x-axis
    // labels, so all four line up with the bars.
    val gutterWidth = 36.dp

    Column {
        Box(modifier = Modifier.fillMaxWidth().height(180.dp)) {
            // The canvas is hidden from accessibility; the per-bar boxes below carry the semantics.
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics { removeBarChartSemantics() }
                    .pointerInput(bars.size) {
                        // A tap maps its x position to a bar. barChartIndexAt reads only the
                        // list's size, which is also this handler's key.
                        detectTapGestures { offset ->
                            barChartIndexAt(bars, offset.x, size.width.toFloat(), gutterWidth.toPx())?.let(onSelect)
                        }
                    }
                    .pointerInput(bars.size) {
                        // A long press starts a scrub: optional haptic feedback, then the scrub
                        // index and the selection are both set to the pressed bar. onPress clears
                        // the scrub at the start of every new press, which hides the tooltip. The
                        // next pointerInput gets the same scrub state and onSelect.
                        detectTapGestures(
                            onLongPress = { offset ->
                                val index = barChartIndexAt(bars, offset.x, size.width.toFloat(), gutterWidth.toPx())
                                if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                scrubIndex = index
                                onSelect(index)
                            },
                            onPress = { scrubIndex = null },
                        )
                    }
                    .pointerInput(bars, BarChartDragHandler(gutterWidth.value, bars, scrub, onSelect, hapticsEnabled, haptic)),
            ) {
                // Because scrubIndex and sweep.value are read inside the draw lambda, a scrub
                // change or each animation frame redraws the canvas.
                drawBarChart(
                    bars, gutterWidth, max, selected, gridColor, textMeasurer, metric, units, axisLabelStyle,
                    scrubIndex, sweep.value, accent, barColor, valueStyle, tipStyle, tipBg,
                )
            }

            // Invisible per-bar targets over the plot that carry the accessibility semantics.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = gutterWidth)
                    .semantics(mergeDescendants = false) {
                        // The row carries only the chart-level description. Each bar box below
                        // adds its own node.
                        barChartSemantics(metric)
                    },
            ) {
                // After the gutter padding, equal weights give each box the same slot width the
                // canvas uses, so a focused box sits over its bar.
                bars.forEachIndexed { i, bar ->
                    val day = if (bar.isMonth) FitDates.monthYear(bar.start) else FitDates.dayLong(bar.start)
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .semantics {
                                // The day text is a full date for day bars and month and year for
                                // month bars.
                                barSemantics(day, metric, bar, units, i, selected, onSelect)
                            },
                    )
                }
            }
        }

        Spacer(Modifier.height(FitSpacing.S))

        // X-axis labels; the scrubbed bar, else the selected one, is highlighted.
        Row(modifier = Modifier.fillMaxWidth().padding(start = gutterWidth).clearAndSetSemantics { }) {
            // Unbounded wrapContentWidth lets a label wider than its slot spill over instead of
            // wrapping or clipping.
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

/**
 * Maps an x position to a bar slot across the plot right of the gutter. Example: width 336, left
 * 36 and 7 bars give slots of about 42.9; x = 100 gives 64 / 42.9 ≈ 1.49, so index 1. An empty
 * list gives null.
 */
internal fun barChartIndexAt(bars: List<ChartBar>, x: Float, width: Float, left: Float): Int? {
    if (bars.isEmpty()) return null
    val slot = (width - left) / bars.size
    // toInt truncates toward zero, so a tap just inside the gutter becomes 0. The clamp sends any
    // position further left to 0 and any past the end to the last bar.
    return ((x - left) / slot).toInt().coerceIn(0, bars.lastIndex)
}

// Empty block for clearAndSetSemantics, hiding the node from accessibility services.
private fun SemanticsPropertyReceiver.removeBarChartSemantics() {}

/**
 * Draws the gridlines with their axis labels, then the bars, then either a value label over the
 * selected bar or a scrub tooltip. top is the nice Y ceiling; grow is the 0–1 entry animation.
 */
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
    // With no bars, nothing is drawn, not even the gridlines.
    if (bars.isEmpty()) return
    val left = gutter.toPx()
    // The top 22dp is kept free for the value label and the scrub tooltip.
    val plotTop = 22.dp.toPx()
    val plotH = size.height - plotTop

    // Three gridlines at 0, half and the full ceiling. top is at least 1.0, so frac / top gives 0,
    // 0.5 and 1 without dividing by zero. The baseline is solid; the other two are dashed.
    for (frac in listOf(0.0, top / 2.0, top)) {
        val y = plotTop + plotH * (1f - (frac / top).toFloat())
        drawLine(
            gridColor, Offset(left, y), Offset(size.width, y),
            1.dp.toPx(),
            pathEffect = if (frac == 0.0) null else PathEffect.dashPathEffect(floatArrayOf(6f, 6f)),
        )
        // Each axis label starts at x = 0 inside the gutter and is centred vertically on its line.
        val txt = measurer.measure(chartLabel(metric, frac, units), axisText)
        drawText(txt, topLeft = Offset(0f, y - txt.size.height / 2f))
    }

    val slot = (size.width - left) / bars.size
    // A bar fills 60% of its slot, up to 28dp, and is centred in the slot below.
    val barW = (slot * 0.6f).coerceAtMost(28.dp.toPx())
    // A scrub takes priority over the tapped selection for the highlight.
    val activeIndex = scrub ?: selected

    bars.forEachIndexed { i, b ->
        val v = b.value(metric)
        // Height grows with the entry animation; the minimum height keeps zero bars visible.
        val barH = (plotH * (v / top).toFloat() * grow).coerceAtLeast(3.dp.toPx())
        val barX = left + slot * i + (slot - barW) / 2f
        val color = if (activeIndex != null && i == activeIndex) accent else barColor
        val y = plotTop + plotH - barH
        // The corner radius is capped at half the bar width so narrow bars stay well-formed.
        val cr = 6.dp.toPx().coerceAtMost(barW / 2f)
        drawRoundRect(color, Offset(barX, y), Size(barW, barH), CornerRadius(cr, cr))

        // Value label above the selected bar, hidden while scrubbing.
        if (selected != null && i == selected && scrub == null) {
            val label = measurer.measure(chartLabel(metric, v, units), valueText)
            // Centred over the bar, then clamped so the label stays between the gutter and the
            // right edge.
            val lx = (barX + barW / 2f - label.size.width / 2f)
                .coerceIn(left, size.width - label.size.width)
            drawText(label, topLeft = Offset(lx, plotTop + plotH - barH - label.size.height - 4.dp.toPx()))
        }
    }

    // Scrub tooltip: the bar's date and value in a pill at the top of the chart.
    if (scrub != null) {
        // scrub must be a valid index, because it is not clamped here.
        val b = bars[scrub]
        // The tooltip shows a month or a short day, and the value with its unit.
        val day = if (b.isMonth) FitDates.month(b.start) else FitDates.dayShort(b.start)
        val text = "$day · ${formatMetric(metric, b.value(metric), units, true)}"
        val layout = measurer.measure(text, tooltipText)
        // 8dp of horizontal padding on each side. The height adds the same 8dp, split above and
        // below the text.
        val padH = 8.dp.toPx()
        val w = layout.size.width + padH * 2f
        val h = layout.size.height + padH
        // Centred over the scrubbed slot, then clamped into the canvas, and drawn as a pill with
        // radius half its height.
        val cx = left + slot * scrub + slot / 2f
        val tx = (cx - w / 2f).coerceIn(0f, size.width - w)
        drawRoundRect(tooltipBg, Offset(tx, 0f), Size(w, h), CornerRadius(h / 2f, h / 2f))
        drawText(layout, topLeft = Offset(tx + padH, padH / 2f))
    }
}

private fun SemanticsPropertyReceiver.barChartSemantics(metric: ChartMetric) {
    // Announces the chart as the chosen metric's label followed by "chart".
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
    // Each bar reads as its date and value with unit. The selected flag lets the screen reader
    // report the tapped bar.
    contentDescription = day + ", " + formatMetric(metric, bar.value(metric), units, true)
    this.selected = selected != null && i == selected
    // The custom click action selects the bar, and returning true reports the action as handled.
    onClick(label = "Show this " + (if (bar.isMonth) "month" else "day")) {
        onSelect(i)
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
        // Adapts the content callbacks to the caller: the month opener gets the detail's start,
        // and a session tap passes the session's type and id.
        DetailCardContent(detail, units, { onViewDays(it.start) }, { type, session -> onSessionClick(type, session.id) })
    }
}

// Body of the detail card: a period's stats and, for a single day, its sessions.
@Composable
private fun ColumnScope.DetailCardContent(
    detail: PeriodDetail,
    units: UnitSystem,
    onViewDays: (PeriodDetail) -> Unit,
    onSessionClick: (String, DetailSession) -> Unit,
) {
    // Months show "Month Year"; days show the short date, prefixed with
    // "Today" or "Yesterday" when it applies.
    val label = when {
        // A month detail is labelled with its month and year.
        detail.isMonth -> FitDates.monthYear(detail.start)
        else -> FitDates.relativeDay(detail.start).let { rel ->
            if (rel == "Today" || rel == "Yesterday") {
                "$rel · ${FitDates.dayShort(detail.start)}"
            } else {
                // Other days show only the short date.
                FitDates.dayShort(detail.start)
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = label,
            style = FitType.h3,
            color = fitTextPrimary,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
        )
        // Only a month detail gets the link. Remembering the lambda per callback and detail keeps
        // its instance stable between recompositions.
        if (detail.isMonth) {
            TextLink(
                text = "View days",
                onClick = remember(onViewDays, detail) { { onViewDays(detail) } },
            )
        }
    }
    Spacer(Modifier.height(FitSpacing.m))

    // An empty period shows one line and returns before any stat or session row is built.
    if (detail.isEmpty) {
        Text(text = "No activity", style = FitType.body, color = fitTextSecondary)
        return
    }

    // Six label and value pairs laid out two per row below.
    val fields: List<Pair<String, String>> = listOf(
        "Steps" to Units.count(detail.steps),
        "Distance" to Units.distance(detail.distanceMeters, units),
        "Calories" to "${Units.calories(detail.calories)} kcal",
        "Active time" to Units.durationWords(detail.activeSec),
        "Water" to "${Units.count(detail.waterMl)} ml",
        "Sessions" to Units.count(detail.sessions.size),
    )
    // chunked(2) turns the six fields into three rows, each row sharing its width equally.
    fields.chunked(2).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = FitSpacing.xs),
        ) {
            // Merging each cell's semantics reads the label and value together, such as "Steps"
            // then the count.
            row.forEach { (statLabel, value) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = true) {},
                ) {
                    Text(statLabel, style = FitType.caption, color = fitTextSecondary)
                    Text(value, style = FitType.h3, color = fitTextPrimary)
                }
            }
        }
    }

    // Sessions are listed only for a single day. A month detail shows only the session count.
    if (!detail.isMonth && detail.sessions.isNotEmpty()) {
        Spacer(Modifier.height(FitSpacing.s))
        detail.sessions.forEach { session ->
            Spacer(Modifier.height(FitSpacing.s))
            // A workout row shows the workout name and its set count, pluralised except for
            // exactly 1. A row with distance shows its name, or the activity name when the name is
            // blank, plus the distance line. Any other row shows the name or the activity name.
            val supporting = when {
                session.type == "workout" ->
                    "${ActivityNames.of("workout")} · ${Units.count(session.setCount)} " +
                        "set${if (session.setCount == 1) "" else "s"}"
                session.distanceMeters > 0 -> {
                    val title = session.name.ifBlank {
                        ActivityNames.of(session.type, session.activityKind)
                    }
                    "$title · ${sessionDistanceLine(
                        session.type,
                        session.distanceMeters,
                        session.segments,
                        units,
                    )}"
                }
                else -> session.name.ifBlank {
                    ActivityNames.of(session.type, session.activityKind)
                }
            }
            // The time of day comes first, and the duration is added only when it is positive.
            val meta = if (session.durationSec > 0) {
                "${FitDates.time(session.date)} · " +
                    Units.durationWords(session.durationSec)
            } else {
                FitDates.time(session.date)
            }
            // The click lambda is remembered per callback and session so each row keeps one
            // instance.
            ListRow(
                icon = activityIcon(session.type),
                iconTint = activityTint(session.type),
                title = supporting,
                subtitle = meta,
                onClick = remember(onSessionClick, session) { { onSessionClick(session.type, session) } },
            )
        }
    }
}

/** Hero numeral without its unit; the unit comes from [unitWord]. */
private fun bigValue(metric: ChartMetric, value: Double, units: UnitSystem): String = when (metric) {
    // Steps are truncated to a whole number, and active time is taken as whole seconds.
    ChartMetric.STEPS -> Units.count(value.toLong())
    ChartMetric.DISTANCE -> Units.longDistanceValue(value, units)
    ChartMetric.CALORIES -> Units.calories(value)
    ChartMetric.ACTIVE_TIME -> Units.durationWords(value.toInt())
}

private fun unitWord(metric: ChartMetric, units: UnitSystem): String = when (metric) {
    ChartMetric.STEPS -> "steps"
    // Distance uses the plural long-distance unit for the user's unit system.
    ChartMetric.DISTANCE -> Units.longDistanceUnitPlural(units)
    ChartMetric.CALORIES -> "kcal"
    ChartMetric.ACTIVE_TIME -> "active"
}

/** Y-axis tick labels: compact, without a unit. */
private fun chartLabel(metric: ChartMetric, value: Double, units: UnitSystem): String = when (metric) {
    // Steps and calories share the compact k notation.
    ChartMetric.STEPS, ChartMetric.CALORIES -> compact(value)
    ChartMetric.DISTANCE -> {
        // Converts metres to kilometres or to miles (1609.344 m each). Below 10, one decimal place
        // is asked for; for example, 2,500 m in metric gives 2.5. From 10 up, none is asked for.
        val v = value / if (units == UnitSystem.METRIC) 1000.0 else 1609.344
        if (v == 0.0) "0" else Units.decimal(v, if (v < 10) 1 else 0)
    }
    ChartMetric.ACTIVE_TIME -> {
        // Active time arrives in seconds. Under an hour it shows whole minutes, so 1,500 s gives
        // "25m". Otherwise it shows hours, with one decimal below 600 minutes, so 5,400 s gives
        // "1.5h".
        val min = value / 60.0
        when {
            min == 0.0 -> "0"
            min < 60.0 -> "${min.toInt()}m"
            else -> "${Units.decimal(min / 60.0, if (min < 600) 1 else 0)}h"
        }
    }
}

/**
 * From 10,000 up, the thousands are truncated, so 12,345 gives "12k". From 1,000 up, one decimal
 * place is used, so 1,500 gives 1.5 with "k". Below that, the plain count is used.
 */
private fun compact(value: Double): String = when {
    value >= 10_000 -> "${(value / 1000.0).toInt()}k"
    value >= 1_000 -> "${Units.decimal(value / 1000.0, 1)}k"
    else -> Units.count(value.toLong())
}

/** Formats a single metric value. */
private fun formatMetric(metric: ChartMetric, value: Double, units: UnitSystem, withUnit: Boolean = false): String =
    when (metric) {
        // The unit word is appended only when withUnit is set. Distance, calories and duration
        // always carry their unit.
        ChartMetric.STEPS -> "${Units.count(value.toLong())}${if (withUnit) " steps" else ""}"
        ChartMetric.DISTANCE -> Units.distance(value, units)
        ChartMetric.CALORIES -> "${Units.calories(value)} kcal"
        ChartMetric.ACTIVE_TIME -> Units.durationWords(value.toInt())
    }

/**
 * The share text covers the period's distance, active time and session count, then the chosen
 * metric's total. Steps get the word "steps"; other metrics get their lower-cased label.
 */
private fun shareSummary(state: StatsUiState, units: UnitSystem): String = buildString {
    append("My TheODU stats, ${state.period.eyebrow.lowercase()}:\n")
    append("• ${Units.distance(state.totalDistanceMeters, units)} covered\n")
    append("• ${Units.durationWords(state.activeSec)} active over ${state.sessionCount} sessions\n")
    append("• ${formatMetric(state.metric, state.metricTotal, units)} ${if (state.metric == ChartMetric.STEPS) "steps" else state.metric.label.lowercase()}")
    state.changePercent?.let { pct ->
        val sign = if (pct >= 0) "up" else "down"
        // The sign goes into words, with zero counted as "up", and the percent is shown without
        // its minus sign.
        append(" (${sign} ${abs(pct)}% ${state.changeLabel})")
    }
}

/** "Nice" ceiling for the Y axis so gridlines land on tidy values. */
private fun niceCeiling(max: Double): Double {
    // Returning 1.0 for zero or negative peaks keeps the chart's divisions by top away from zero.
    if (max <= 0) return 1.0
    // magnitude is the power of ten at or below max, and the first of 1, 2, 2.5, 5 or 10 times it
    // that reaches max becomes the step. Example: 3,200 gives magnitude 1,000 and step 5, so
    // 5,000.
    val magnitude = 10.0.pow(floor(log10(max)))
    val step = listOf(1.0, 2.0, 2.5, 5.0, 10.0).first { it * magnitude >= max }
    // ceil lifts ceilings below one to a whole number. For example, a peak of 0.3 gives 0.5, then
    // 1.0.
    return ceil(step * magnitude)
}
