/*
 * Renders the stats tab as one scrolling list built from the view model's UI state. The list holds
 * a headline, the chart, an optional detail card for the selected bucket, best and lifetime tiles,
 * and optional longest and fastest session rows. State flows one way from uiState, while user
 * actions go back through selectBucket, viewDays and onSessionClick, which receives the session
 * type and id. Headline turns the filter, period and kindDelta into a sentence and a direction
 * glyph.
 */
package com.obdero.fitnessapp.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingUp
import androidx.compose.material.icons.outlined.AllInclusive
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.MetricTile
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitWarning
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units
import kotlin.math.abs

@Composable
fun StatsScreen(
    viewModel: StatsViewModel,
    units: UnitSystem,
    onSessionClick: (type: String, id: Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // list.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = FitSpacing.xl, vertical = FitSpacing.s),
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
    ) {
        item { Headline(state, units) }
        // Keying remember on viewModel keeps the same method reference across recompositions, so
        // ChartCard is not handed a new lambda each time; it is rebuilt only if the view model
        // instance changes.
        item { ChartCard(state, units, onSelect = remember(viewModel) { viewModel::selectBucket }) }
        // When no bucket is selected, detail is null and no item is emitted, so the list simply
        // skips the card.
        state.detail?.let { detail ->
            item {
                DetailCard(
                    detail = detail,
                    units = units,
                    onSessionClick = onSessionClick,
                    onViewDays = remember(viewModel) { viewModel::viewDays },
                )
            }
        }
        item {
            val best = state.best
            // Both a missing best and a null result from formatMetric fall back to a dash.
            val bestBit = when {
                best == null -> "–"
                else -> formatMetric(state.metric, best.value, units) ?: "–"
            }
            val bestSub = when {
                // Uses the period's label in lower case, so the text tracks whatever label each
                // period defines.
                best == null -> "Nothing yet this ${state.period.label.lowercase()}"
                // Month-sized bests show only the month, while day bests combine weekday and short
                // date.
                best.isMonth -> FitDates.month(best.start)
                else -> "${FitDates.weekday(best.start)}, ${FitDates.short(best.start)}"
            }
            val lifeSessions = state.lifetimeSessions
            // Intrinsic min height lets both tiles stretch to the taller one.
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
            ) {
                MetricTile(
                    value = bestBit,
                    label = if (state.period == StatsPeriod.YEAR) "Best month" else "Best day",
                    icon = Icons.Outlined.EmojiEvents,
                    tint = fitWarning,
                    supporting = bestSub,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
                MetricTile(
                    value = formatMetric(state.metric, state.lifetimeMetric, units),
                    label = "Lifetime",
                    icon = Icons.Outlined.AllInclusive,
                    tint = fitAccent,
                    supporting = "${Units.count(lifeSessions)} session${if (lifeSessions == 1) "" else "s"}",
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }
        // This row is emitted only when a longest session exists.
        state.longest?.let { session ->
            item {
                ListRow(
                    icon = Icons.Outlined.Timer,
                    iconTint = fitAccent,
                    title = "Longest session: ${Units.durationClock(session.activeSec)}",
                    subtitle = "${session.name} · ${FitDates.long(session.date)}",
                    onClick = remember(onSessionClick, session) { { onSessionClick(session.type, session.id) } },
                )
            }
        }
        // This row is emitted only when a fastest session exists.
        state.fastest?.let { session ->
            item {
                ListRow(
                    icon = Icons.AutoMirrored.Outlined.TrendingUp,
                    iconTint = fitWarning,
                    title = "Fastest pace: ${Units.pace(session.avgPace, units)}",
                    subtitle = "${Units.distance(session.distanceMeters, units)} · ${FitDates.long(session.date)}",
                    onClick = remember(onSessionClick, session) { { onSessionClick(session.type, session.id) } },
                )
            }
        }
    }
}

@Composable
private fun Headline(state: StatsUiState, units: UnitSystem) {
    // Used as a value, this when must cover every HistoryFilter, so adding a filter fails to
    // compile until it gets a subject here; the same holds for StatsPeriod below.
    val subject = when (state.filter) {
        HistoryFilter.ALL -> "All your workouts"
        HistoryFilter.CARDIO -> "Your cardio"
        HistoryFilter.STRENGTH -> "Your lifts"
    }
    val verb = when (state.period) {
        StatsPeriod.WEEK -> "this week"
        StatsPeriod.MONTH -> "this month"
        StatsPeriod.YEAR -> "this year"
    }
    val line = when {
        // A change smaller than 0.5 in either direction reads as steady, e.g. 0.3 or -0.4. Larger
        // changes print their absolute size with the sign carried by the verb, so -2.0 becomes
        // "dipped" plus 2.0 formatted with its unit.
        abs(state.kindDelta) < 0.5 -> "$subject held steady $verb."
        state.kindDelta >= 0 -> "$subject rose ${formatMetricValue(state.kind, abs(state.kindDelta), units, withUnit = true)} $verb."
        else -> "$subject dipped ${formatMetricValue(state.kind, abs(state.kindDelta), units, withUnit = true)} $verb."
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = FitSpacing.micro),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val delta = state.kindDelta
            // The glyph shows whether the change is good, not its raw direction. With
            // higherIsBetter true, delta 3 gives ▴. With higherIsBetter false, delta 3 gives ▾ and
            // delta -3 gives ▴. Only an exact 0.0 shows the flat arrow.
            val glyph = when {
                delta == 0.0 -> "→"
                state.kind.higherIsBetter != (delta > 0) -> "▾"
                else -> "▴"
            }
            Text(
                text = glyph,
                style = MaterialTheme.typography.labelLarge,
                color = deltaColor(delta, state.kind.higherIsBetter),
            )
            Spacer(modifier = Modifier.width(2.dp))
            Text(
                text = state.kind.label.uppercase(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(
            text = line,
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
