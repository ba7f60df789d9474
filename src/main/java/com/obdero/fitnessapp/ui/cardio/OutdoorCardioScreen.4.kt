/*
 * Helpers that the outdoor cardio screen's controls call, kept outside the composable so they take
 * every piece of state as a parameter. Most either flip a Compose MutableState flag (settings,
 * keep-running, control lock) or forward to OutdoorCardioViewModel (pause, resume, stop, discard).
 * Both start paths end in onStartRequested with the same launchers and flags; they differ only in
 * how resumeRequested is set and in a GPS warning. The end-session helpers share `ending`, which
 * holds a SessionRules.Verdict while a decision is pending, and each clears it before acting.
 * SettingsContent draws the auto-pause and wake-lock switches.
 */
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
 * Only sets the flag the screen reads; closeSettings sets it back to false.
 */
private fun openSettings(showSettings: MutableState<Boolean>) {
    showSettings.value = true
}

/**
 * Only raises the flag; nothing here clears it.
 */
private fun openKeepRunning(showKeepRunning: MutableState<Boolean>) {
    showKeepRunning.value = true
}

/**
 * Passes straight to the view model method of the same name, with no local state change.
 */
private fun endInterruptedSession(viewModel: OutdoorCardioViewModel) {
    viewModel.endInterruptedSession()
}

/**
 * Same start route as startWithGpsCheck, except resumeRequested ends up true and there is no GPS
 * warning.
 */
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
    // Set before the call because the same MutableState is handed to onStartRequested, which
    // therefore sees true.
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

/**
 * Start route that clears resumeRequested and may warn about GPS before the shared permission and
 * start flow runs.
 */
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
    // Cleared first so onStartRequested sees false, the opposite of onStartClicked.
    resumeRequested.value = false
    // The GPS check runs only once location permission is held; without it, onStartRequested is
    // reached with no warning.
    if (hasLocationPermission.value) {
        val fix = gpsFix.value
        // A null fix and a fix whose ready is false both warn. The snackbar is launched in scope
        // because showSnackbar suspends. Start is not blocked: onStartRequested is called either
        // way.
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

/**
 * pausedRunning true resumes and false pauses, so one button serves both states.
 */
private fun togglePausedSession(pausedRunning: Boolean, viewModel: OutdoorCardioViewModel) {
    if (pausedRunning) viewModel.resumePausedSession() else viewModel.pauseSession()
}

private fun lockControls(locked: MutableState<Boolean>) {
    locked.value = true
}

private fun unlockControls(locked: MutableState<Boolean>) {
    locked.value = false
}

/**
 * Clearing `ending` before stopSession means the pending verdict is gone whatever the view model
 * does next.
 */
private fun confirmStopSession(
    viewModel: OutdoorCardioViewModel,
    ending: MutableState<SessionRules.Verdict?>,
) {
    ending.value = null
    viewModel.stopSession()
}

private fun cancelEndSession(
    viewModel: OutdoorCardioViewModel,
    ending: MutableState<SessionRules.Verdict?>,
    pausedBeforeEnd: MutableState<Boolean>,
) {
    // Resumes only when pausedBeforeEnd is false; if it is true the session stays paused after
    // cancelling.
    ending.value = null
    if (!pausedBeforeEnd.value) viewModel.resumePausedSession()
}

private fun discardEndedSession(
    viewModel: OutdoorCardioViewModel,
    ending: MutableState<SessionRules.Verdict?>,
) {
    // Same clearing as confirmStopSession, but the session is discarded instead of stopped.
    ending.value = null
    viewModel.discardSession()
}

private fun closeSettings(showSettings: MutableState<Boolean>) {
    showSettings.value = false
}

/**
 * Settings body: the intro caption appears only while started is false, and the two switches are
 * always shown.
 */
@Composable
private fun SettingsContent(
    started: Boolean,
    viewModel: OutdoorCardioViewModel,
    autoPause: Boolean,
) {
    Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.s)) {
        if (!started) {
            Text(
                "Walk, run or both: TheODU tells them apart as you go and names the session " +
                    "when you finish.",
                color = fitTextSecondary,
                style = FitType.caption,
            )
        }
        // The checked value comes from the autoPause parameter, so the switch moves only once the
        // caller passes a new value after setAutoPause.
        SwitchRow(
            "Auto-pause",
            "The timer stops while you're stopped and starts again when you move",
            autoPause,
            onCheckedChange = { viewModel.setAutoPause(it) },
        )
        // Read from the view model once, when first composed, since remember has no key; after
        // that the local state and setWakeLockEnabled are updated together in onCheckedChange, so
        // a change made elsewhere is not picked up here.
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
