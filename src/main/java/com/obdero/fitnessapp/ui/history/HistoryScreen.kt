/*
 * Shows a single scrolling feed of past strength workouts and cardio sessions, driven entirely by
 * the state that HistoryViewModel publishes. HistoryScreen collects that state and lays out a top
 * bar, type filter chips, three summary tiles, and then either an empty message or month groups of
 * session cards. Filter, month and sort changes go back to the view model, and taps on a card or
 * on the empty-state action leave through the id callbacks. The month picker dialog is the only
 * state the screen owns, and it is drawn outside the list.
 */
package com.obdero.fitnessapp.ui.history

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.R
import com.obdero.fitnessapp.ui.cardio.sessionDistanceLine
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.design.EmptyState
import com.obdero.fitnessapp.ui.design.FilterChips
import com.obdero.fitnessapp.ui.design.FitChip
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.ListRow
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.MetricTile
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitInfo
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.FitWarning
import com.obdero.fitnessapp.ui.home.activityIcon
import com.obdero.fitnessapp.ui.home.activityTint
import com.obdero.fitnessapp.units.UnitSystem
import com.obdero.fitnessapp.units.Units
import java.util.Locale

/** History — a combined feed of workout and cardio sessions, grouped by month. */
@Composable
fun HistoryScreen(
    viewModel: HistoryViewModel,
    onWorkoutClick: (Long) -> Unit,
    onCardioClick: (Long) -> Unit,
    onLogClick: () -> Unit,
) {
    // collectAsState subscribes to the view model's state flow, so each newly emitted state
    // recomposes the whole list with new filters, totals and groups.
    val uiState by viewModel.uiState.collectAsState()
    // The unit system is read once from the composition local and passed to the distance tile and
    // to every card, so all distances and paces on the screen share the same units.
    val units = LocalAppSettings.current.unitSystem
    // Dialog visibility is held with remember rather than in the view model, so it lives only as
    // long as this composition.
    var showMonthPicker by remember { mutableStateOf(false) }

    // Items are emitted in a fixed order: header, chips, tiles, the optional empty state, then for
    // each month a header followed by its sessions, then a trailing spacer.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            TopBar(
                title = "History",
                actions = {
                    HeaderIconButton(
                        icon = Icons.Outlined.CalendarMonth,
                        contentDescription = "Filter by month",
                        onClick = { showMonthPicker = true },
                        highlighted = uiState.monthFilter != null,
                    )
                },
            )
        }

        // The type filter and the month filter are separate. The chips set the type, while the
        // extra chip in the trailing lambda appears only while a month is chosen and clears just
        // the month when tapped.
        item {
            FilterChips(
                options = HistoryFilter.entries,
                selected = uiState.filter,
                label = { it.label },
                onSelect = viewModel::setFilter,
            ) {
                // Active month filter shown as a chip that clears it.
                uiState.monthFilter?.let { month ->
                    FitChip("${FitDates.monthYear(month)}  \u2715", false, { viewModel.setMonthFilter(null) })
                }
            }
        }

        // Summary tiles: sessions, distance and active time.
        item {
            // Giving the row an intrinsic minimum height and each tile fillMaxHeight makes all
            // three tiles as tall as the tallest one, even when one value wraps onto two lines.
            Row(
                modifier = Modifier.padding(top = FitSpacing.xs).height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
                verticalAlignment = Alignment.Top,
            ) {
                MetricTile(
                    value = Units.count(uiState.totalSessions),
                    label = "Sessions",
                    icon = Icons.Outlined.Checklist,
                    tint = FitAccent,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
                MetricTile(
                    value = Units.distance(uiState.totalDistanceMeters, units),
                    label = "Distance",
                    icon = Icons.Outlined.Place,
                    tint = FitInfo,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
                MetricTile(
                    value = Units.durationWords(uiState.totalActiveSec),
                    label = "Active time",
                    icon = Icons.Outlined.Schedule,
                    tint = FitWarning,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                )
            }
        }

        // The empty state waits until loading has finished, so it never flashes during the first
        // load. hasAnyHistory tells a filtered-out result apart from having no sessions at all;
        // only the latter offers the log action.
        if (!uiState.isLoading && uiState.groups.isEmpty()) {
            item {
                // With the Cardio filter and no matches, the title reads "No cardio sessions
                // here". Lowercasing with Locale.ROOT keeps the label's casing independent of the
                // device language.
                EmptyState(
                    icon = Icons.Outlined.History,
                    title = if (uiState.hasAnyHistory) {
                        "No ${uiState.filter.label.lowercase(Locale.ROOT)} sessions here"
                    } else {
                        "No activity yet"
                    },
                    body = if (uiState.hasAnyHistory) {
                        "Try another filter or month."
                    } else {
                        "Your sessions will show up here once you log one."
                    },
                    actionLabel = if (uiState.hasAnyHistory) null else "Log an activity",
                    action = if (uiState.hasAnyHistory) null else onLogClick,
                    illustration = R.drawable.illus_empty_history,
                )
            }
        }

        // Each group adds a header item keyed by its month start and then its session items. Lazy
        // list keys must be unique across the whole list, which is why the header keys carry a
        // "month_" prefix.
        uiState.groups.forEachIndexed { groupIndex, group ->
            item(key = "month_${group.monthStart}") {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 10.dp, bottom = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        FitDates.monthYear(group.monthStart),
                        style = FitType.h3,
                        color = FitTextSecondary,
                        modifier = Modifier.weight(1f),
                    )
                    // The toggle sits on whichever group comes first in the current order, so it
                    // stays at the top of the feed when the order is reversed.
                    if (groupIndex == 0) {
                        // Sort toggle shown only on the first group header.
                        TextLink(
                            if (uiState.newestFirst) "Newest first" else "Oldest first",
                            onClick = viewModel::toggleSortOrder,
                        )
                    }
                }
            }
            // A key built from the item's class name and id keeps a workout and a cardio session
            // that share an id apart, for example "Workout_7" and "Cardio_7", and lets rows keep
            // their state while the list reorders.
            items(
                group.items,
                key = { item -> "${item::class.simpleName}_${item.id}" },
            ) { item ->
                when (item) {
                    is HistoryItem.Workout -> WorkoutHistoryCard(
                        session = item,
                        onClick = { onWorkoutClick(item.id) },
                        unitSystem = units,
                    )
                    is HistoryItem.Cardio -> CardioHistoryCard(
                        session = item,
                        summary = sessionDistanceLine(item.type, item.distanceMeters, item.segments, units),
                        onClick = { onCardioClick(item.id) },
                        unitSystem = units,
                    )
                }
            }
        }

        // Trailing space after the last group.
        if (uiState.groups.isNotEmpty()) {
            // The spacer is added only when groups exist, so the empty state does not get extra
            // space below it.
            item {
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    // Choosing a month applies the filter and closes the dialog in the same step. Dismissing
    // closes it and leaves the current filter unchanged.
    if (showMonthPicker) {
        MonthPickerDialog(
            months = uiState.availableMonths,
            selected = uiState.monthFilter,
            onSelect = { month ->
                viewModel.setMonthFilter(month)
                showMonthPicker = false
            },
            onDismiss = { showMonthPicker = false },
        )
    }
}

@Composable
private fun MonthPickerDialog(
    months: List<MonthOption>,
    selected: Long?,
    onSelect: (Long?) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        },
        title = { Text("Filter by month") },
        text = {
            Column {
                // The "All months" row has no count and counts as selected when no month filter is
                // set. Choosing it passes null, which clears the filter.
                MonthRow("All months", null, selected == null) { onSelect(null) }
                // When no months are available, the note appears under the "All months" row, which
                // still stays usable.
                if (months.isEmpty()) {
                    Text(
                        "No sessions logged yet.",
                        color = FitTextSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A row is highlighted when its month start equals the active filter value. The
                // list keeps the order of availableMonths as given.
                months.forEach { option ->
                    MonthRow(
                        label = FitDates.monthYear(option.monthStart),
                        count = option.count.toString(),
                        selected = selected == option.monthStart,
                    ) { onSelect(option.monthStart) }
                }
            }
        },
        containerColor = FitSurface,
    )
}

@Composable
private fun MonthRow(label: String, count: String?, selected: Boolean, onClick: () -> Unit) {
    // clickable comes before padding, so the touch area and ripple cover the padded height and not
    // just the text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = FitSpacing.m),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            color = if (selected) FitAccent else FitTextPrimary,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f),
        )
        // The "All months" row passes a null count, so this branch shows the number only for real
        // month rows.
        if (count != null) {
            Text(count, color = FitTextSecondary, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** A strength workout in the feed: its date, exercises and sets. */
@Composable
private fun WorkoutHistoryCard(session: HistoryItem.Workout, onClick: () -> Unit, unitSystem: UnitSystem) {
    // The title falls back to the generic workout name when the notes are blank. The subtitle adds
    // an "s" unless the count is exactly one, so 1 exercise and 3 sets reads "date · 1 exercise ·
    // 3 sets".
    ListRow(
        icon = activityIcon("workout"),
        iconTint = activityTint("workout"),
        title = session.notes.ifBlank { ActivityNames.of("workout") },
        subtitle = "${FitDates.long(session.date)} · ${session.exerciseCount} exercise" +
            "${if (session.exerciseCount == 1) "" else "s"} · ${session.setCount} set${if (session.setCount == 1) "" else "s"}",
        onClick = onClick,
    )
}

/** A cardio session in the feed: its name, distance [summary], active time, pace and date. */
@Composable
private fun CardioHistoryCard(session: HistoryItem.Cardio, summary: String, onClick: () -> Unit, unitSystem: UnitSystem) {
    // The pace segment, including its separator, is added only when the average pace is positive.
    // A session with a pace of zero ends its subtitle at the duration instead.
    val pace = if (session.avgPace > 0) " · " + Units.pace(session.avgPace, unitSystem) else ""
    // The title falls back to a name built from the session type and activity kind when the user
    // left the name blank. The distance summary comes in ready-made from the caller.
    ListRow(
        icon = activityIcon(session.type),
        iconTint = activityTint(session.type),
        title = session.name.ifBlank { ActivityNames.of(session.type, session.activityKind) },
        subtitle = "${FitDates.long(session.date)} · $summary · ${Units.durationWords(session.durationSec)}$pace",
        onClick = onClick,
    )
}
