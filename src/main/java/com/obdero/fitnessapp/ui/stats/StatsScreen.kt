package com.obdero.fitnessapp.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.obdero.fitnessapp.ui.design.FilterChips
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.design.shareText
import com.obdero.fitnessapp.ui.theme.FitSpacing
import kotlinx.coroutines.launch

/**
 * Stats list for the chosen period and metric. Session taps pass the session id and the selected
 * day upward.
 */
@Composable
fun StatsScreen(
    viewModel: StatsViewModel,
    onSessionClick: (sessionId: String, selectedDayEpochDay: Long) -> Unit
) {
    // Collected as state, so each new uiState recomposes the list and the share action reads the
    // latest values.
    val state by viewModel.uiState.collectAsState()
    val settings = LocalAppSettings.current
    val units = settings.unitSystem
    val context = LocalContext.current
    val snackbarHostState = LocalSnackbarHostState.current
    // The snackbar call suspends and cannot run directly from a click handler, so it is launched
    // in this composition-bound scope.
    val scope = rememberCoroutineScope()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.m)
    ) {
        item {
            TopBar(
                title = "Stats",
                actions = {
                    PeriodPill(state.period, viewModel::changePeriod)
                    Spacer(Modifier.width(FitSpacing.s))
                    HeaderIconButton(
                        icon = Icons.Outlined.Share,
                        contentDescription = "Share stats",
                        onClick = {
                            if (!settings.shareActivityData) {
                                // Sharing personal activity data needs the user's consent setting.
                                scope.launch { snackbarHostState.showShareUnavailable() }
                            } else {
                                context.shareText("My TheODU stats", shareSummary(state, units))
                            }
                        }
                    )
                }
            )
        }
        item {
            FilterChips(
                options = ChartMetric.entries,
                selected = state.metric,
                label = { it.label },
                onSelect = viewModel::changeMetric
            )
        }
        // With no workouts and no steps recorded yet, a single empty-state item
        // replaces the rest of the stats.
        if (!state.loading && state.lifetimeSessions == 0 && state.lifetimeSteps == 0) {
            item { EmptyStatsContent() }
            // Returning here skips every later item, so only the top bar and metric chips stay
            // visible above the empty state.
            return@LazyColumn
        }
        item { lifetimeStatsItem(units, state) }
        item { periodSelectorItem(units, viewModel, state) }
        // Detail appears only once the view model supplies it. The fixed key keeps it one
        // identifiable item as the items around it change.
        state.detail?.let { detail ->
            item(key = "detail") {
                periodDetailItems(detail, units, onSessionClick, viewModel)
            }
        }
        item { recordsItem(units, state) }
        // The header is added only when at least one record follows it, so it never shows on its
        // own.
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
