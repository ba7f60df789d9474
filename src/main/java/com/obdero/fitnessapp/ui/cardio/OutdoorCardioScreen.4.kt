package com.obdero.fitnessapp.ui.cardio

import android.app.Activity
import android.content.Context
import android.graphics.Paint
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.SwitchRow
import com.obdero.fitnessapp.ui.theme.FitPalette
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

/** How far, in dp, the map is measured taller than its slot so it runs under the sheet. */
private const val SHEET_OVERLAP = 0f

/**
 * The map starts fully zoomed out at level 3 with the zoom buttons hidden. Zooming is left to
 * pinch gestures.
 */
private fun createMapView(ctx: Context): MapView = MapView(ctx).apply {
    setTileSource(TileSourceFactory.MAPNIK)
    setMultiTouchControls(true)
    zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
    controller.setZoom(3.0)
}

// Measures the map taller than the incoming constraints but reports only the slot's size.
private fun MeasureScope.measureMapContainer(
    measurable: Measurable,
    constraints: Constraints,
): MeasureResult {
    // Adds SHEET_OVERLAP in dp to the slot height. At 0 the map is exactly as tall as the slot. At
    // 24dp and density 2, a 1000px slot would measure the map at 1048px.
    val stretchedHeight = constraints.maxHeight + SHEET_OVERLAP.dp.roundToPx()
    val placeable = measurable.measure(
        constraints.copy(
            minHeight = stretchedHeight,
            maxHeight = stretchedHeight,
        ),
    )
    // Reports only the slot's own size, so the parent lays out as if the map were not stretched.
    // The extra height spills past the bottom edge.
    return layout(constraints.maxWidth, constraints.maxHeight) {
        placeable.place(0, 0)
    }
}

private fun updateMapView(
    palette: FitPalette,
    pathPoints: List<GeoPoint>,
    routeRuns: List<List<GeoPoint>>,
    startColor: Int,
    ringColor: Int,
    density: Float,
    here: GeoPoint?,
    routeColor: Int,
    map: MapView,
) {
    MapStyle.apply(map, palette.isDark, palette.surface.toArgb())
    // Overlays are rebuilt from scratch on every update, so earlier route lines and dots never
    // pile up.
    map.overlays.clear()
    if (pathPoints.isNotEmpty()) {
        // Each run gets its own Polyline, so no segment joins the end of one run to the start of
        // the next.
        routeRuns.forEach { run ->
            map.overlays.add(
                Polyline().apply {
                    setPoints(run.toList())
                    outlinePaint.color = routeColor
                    // The width is scaled by density so the line looks the same on any screen. For
                    // example, 4.5 × density 3 gives 13.5px.
                    outlinePaint.strokeWidth = 4.5f * density
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                    outlinePaint.strokeJoin = Paint.Join.ROUND
                    outlinePaint.isAntiAlias = true
                },
            )
        }
        // The start dot is added after the route lines, so it is drawn over them.
        map.overlays.add(DotOverlay(pathPoints.first(), startColor, ringColor, 6f * density))
    }
    // The current-position dot is added last so it sits on top of everything else. It is shown
    // even before any path exists.
    here?.let { map.overlays.add(DotOverlay(it, routeColor, ringColor, 7f * density, true)) }

    if (pathPoints.isNotEmpty()) {
        // Zoom is raised only when it is below 15, so a zoom the user chose at 15 or above is
        // kept. The view then follows the newest point.
        if (map.zoomLevelDouble < 15) map.controller.setZoom(17.5)
        map.controller.animateTo(pathPoints.last())
    } else if (here != null) {
        // With no path yet, the map jumps to the current position without animating.
        if (map.zoomLevelDouble < 15) map.controller.setZoom(17.0)
        map.controller.setCenter(here)
    }
    map.invalidate()
}

private fun openSettings(showSettings: MutableState<Boolean>) {
    showSettings.value = true
}

private fun openKeepRunning(showKeepRunning: MutableState<Boolean>) {
    showKeepRunning.value = true
}

private fun endInterruptedSession(viewModel: OutdoorCardioViewModel) {
    viewModel.endInterruptedSession()
}

private fun onStartClicked(
    resumeRequested: MutableState<Boolean>,
    activity: Activity,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    hasLocationPermission: MutableState<Boolean>,
    requestedLocationBefore: MutableState<Boolean>,
    showLocationRationale: MutableState<Boolean>,
    activityPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasActivityPermission: MutableState<Boolean>,
    backgroundLocationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    requestedBackgroundLocationBefore: MutableState<Boolean>,
    viewModel: OutdoorCardioViewModel,
    showBackgroundTrackingDialog: MutableState<Boolean>,
    requestedActivityBefore: MutableState<Boolean>,
    showActivityRationale: MutableState<Boolean>,
) {
    // The flag is set before onStartRequested runs, so it already reads true there.
    resumeRequested.value = true
    onStartRequested(
        activity,
        locationPermissionLauncher,
        hasLocationPermission,
        requestedLocationBefore,
        showLocationRationale,
        activityPermissionLauncher,
        hasActivityPermission,
        backgroundLocationPermissionLauncher,
        context,
        requestedBackgroundLocationBefore,
        viewModel,
        resumeRequested,
        showBackgroundTrackingDialog,
        requestedActivityBefore,
        showActivityRationale,
    )
}

private fun startWithGpsCheck(
    scope: CoroutineScope,
    resumeRequested: MutableState<Boolean>,
    hasLocationPermission: MutableState<Boolean>,
    gpsFix: State<GpsFix?>,
    snackbar: SnackbarHostState,
    activity: Activity,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    requestedLocationBefore: MutableState<Boolean>,
    showLocationRationale: MutableState<Boolean>,
    activityPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasActivityPermission: MutableState<Boolean>,
    backgroundLocationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    requestedBackgroundLocationBefore: MutableState<Boolean>,
    viewModel: OutdoorCardioViewModel,
    showBackgroundTrackingDialog: MutableState<Boolean>,
    requestedActivityBefore: MutableState<Boolean>,
    showActivityRationale: MutableState<Boolean>,
) {
    // Here the flag is cleared instead, which is the opposite of onStartClicked.
    resumeRequested.value = false
    if (hasLocationPermission.value) {
        val fix = gpsFix.value
        // A missing or unready fix only shows a warning. The start request still goes ahead.
        // Without location permission no warning is shown.
        if (fix == null || !fix.ready) {
            scope.launch { snackbar.showSnackbar("Need GPS lock for accurate tracking") }
        }
    }
    onStartRequested(
        activity,
        locationPermissionLauncher,
        hasLocationPermission,
        requestedLocationBefore,
        showLocationRationale,
        activityPermissionLauncher,
        hasActivityPermission,
        backgroundLocationPermissionLauncher,
        context,
        requestedBackgroundLocationBefore,
        viewModel,
        resumeRequested,
        showBackgroundTrackingDialog,
        requestedActivityBefore,
        showActivityRationale,
    )
}

private fun togglePausedSession(pausedRunning: Boolean, viewModel: OutdoorCardioViewModel) {
    // When pausedRunning is true the session resumes; otherwise it pauses.
    if (pausedRunning) viewModel.resumePausedSession() else viewModel.pauseSession()
}

private fun lockControls(locked: MutableState<Boolean>) {
    locked.value = true
}

private fun unlockControls(locked: MutableState<Boolean>) {
    locked.value = false
}

private fun confirmStopSession(
    viewModel: OutdoorCardioViewModel,
    ending: MutableState<SessionRules.Verdict?>,
) {
    // The pending verdict is cleared first, so the end dialog closes whatever the stop does.
    ending.value = null
    viewModel.stopSession()
}

private fun cancelEndSession(
    viewModel: OutdoorCardioViewModel,
    ending: MutableState<SessionRules.Verdict?>,
    pausedBeforeEnd: MutableState<Boolean>,
) {
    ending.value = null
    // The session is resumed only if it was running before ending was asked for. A session the
    // user had paused stays paused.
    if (!pausedBeforeEnd.value) viewModel.resumePausedSession()
}

private fun discardEndedSession(
    viewModel: OutdoorCardioViewModel,
    ending: MutableState<SessionRules.Verdict?>,
) {
    ending.value = null
    viewModel.discardSession()
}

private fun closeSettings(showSettings: MutableState<Boolean>) {
    showSettings.value = false
}

@Composable
private fun SettingsContent(
    started: Boolean,
    viewModel: OutdoorCardioViewModel,
    autoPause: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.s)) {
        // The intro text appears only before a session has started.
        if (!started) {
            Text(
                "Walk, run or both: TheODU tells them apart as you go and names the session " +
                    "when you finish.",
                color = fitTextSecondary,
                style = FitType.caption,
            )
        }
        SwitchRow(
            "Auto-pause",
            "The timer stops while you're stopped and starts again when you move",
            autoPause,
            onCheckedChange = { viewModel.setAutoPause(it) },
        )
        // The value is read from the view model once and then kept locally. The local copy is
        // updated with each toggle, so the switch reflects the change at once.
        var wakeLock by remember { mutableStateOf(viewModel.wakeLockOn()) }
        SwitchRow(
            "Keep the CPU awake",
            "Holds a wake lock while recording. On by default; turn off to compare battery and route",
            wakeLock,
            onCheckedChange = {
                wakeLock = it
                viewModel.setWakeLockEnabled(it)
            },
        )
    }
}
