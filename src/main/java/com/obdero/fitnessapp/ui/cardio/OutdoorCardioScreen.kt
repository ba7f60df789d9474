package com.obdero.fitnessapp.ui.cardio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.location.LocationServices
import com.obdero.fitnessapp.service.SessionRules
import com.obdero.fitnessapp.session.SessionControls
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.theme.LocalFitPalette
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBackground
import com.obdero.fitnessapp.ui.theme.fitInfo
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitWarning
import com.obdero.fitnessapp.units.Units
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint

private val SHEET_OVERLAP = 24.dp

/**
 * API 29 (Android 10) is where ACTIVITY_RECOGNITION became a runtime permission; below it the step
 * permission counts as already held.
 */
private fun requiresRuntimePermission() = Build.VERSION.SDK_INT >= 29

/**
 * ACCESS_BACKGROUND_LOCATION is a separate permission from API 29; on older releases the
 * foreground grant covers background use.
 */
private fun requiresBackgroundLocationPermission() = Build.VERSION.SDK_INT >= 29

@Composable
fun OutdoorCardioScreen(
    viewModel: OutdoorCardioViewModel,
    onBack: () -> Unit,
    onSummary: (sessionId: Long) -> Unit,
) {
    val context = LocalContext.current
    // Needed to ask whether a permission rationale should still be shown.
    val activity = context as? Activity
    val snapshot by viewModel.snapshot.collectAsStateWithLifecycle()
    val isRecording = snapshot.isRunning
    val interrupted by viewModel.interruptedSession.collectAsState()
    // When not tracking, an interrupted workout is shown in place of the live snapshot.
    val paused = if (isRecording) null else interrupted
    val display = outdoorDisplay(snapshot, paused)
    val elapsedSec = display.elapsedSec
    val distanceMeters = display.distanceMeters
    val steps = display.steps
    val caloriesBurned = display.caloriesBurned
    val avgPace = display.avgPace
    val currentPace = display.currentPace
    val movingSec = display.movingSec
    // With auto-pause on, the timer follows movingSec so it excludes stopped time.
    val autoPauseEnabled by viewModel.autoPause.collectAsState()
    val watchStyleSec = if (autoPauseEnabled) movingSec else elapsedSec
    val autoPaused = autoPauseEnabled && display.stopped
    val pathPoints = display.pathPoints
    val pathBreaks = display.pathBreaks

    // Simplified route runs, recomputed only when the path or its breaks change.
    val routeSegments = remember(pathPoints, pathBreaks) {
        // Each run between breaks is simplified on its own, so simplification never joins points
        // across a gap.
        routeRuns(pathPoints, pathBreaks).map { simplifiedRoute(it) }
    }
    // All simplified points from every run in one list, e.g. runs of 3 and 2 points give 5.
    val routePoints = remember(routeSegments) { routeSegments.flatten() }

    val sessionSavedId = snapshot.lastSavedSessionId

    // Plain remember, not saveable: after recreation the real grant is read again instead of a
    // stale value.
    val hasLocationPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Whether location has already been asked for in this saved-state bundle.
    val askedLocationBefore = rememberSaveable { mutableStateOf(false) }

    var showLocationRationale by remember { mutableStateOf(false) }
    var showLocationSettingsPrompt by remember { mutableStateOf(false) }
    // Last known position, used to center the map before any path exists.
    val initialCenter = remember { mutableStateOf<GeoPoint?>(null) }
    val fusedClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    // Keyed on the grant, so the last location is fetched as soon as permission arrives; a null
    // location leaves the center unset.
    LaunchedEffect(hasLocationPermission.value) {
        if (hasLocationPermission.value) {
            try {
                fusedClient.lastLocation.addOnSuccessListener { loc ->
                    if (loc != null) initialCenter.value = GeoPoint(loc.latitude, loc.longitude)
                }
            } catch (_: SecurityException) {
                // Denied despite the check; the map just stays on its default.
            }
        }
    }

    // Step counting needs Activity Recognition on Android 10+; without a step sensor
    // there is nothing to ask for.
    val hasActivityPermission = remember {
        mutableStateOf(
            !viewModel.sensorAvailable ||
                !requiresRuntimePermission() ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val askedActivityBefore = rememberSaveable { mutableStateOf(false) }
    var showActivityRationale by remember { mutableStateOf(false) }
    var showActivitySettingsPrompt by remember { mutableStateOf(false) }

    val askedBackgroundBefore = rememberSaveable { mutableStateOf(false) }
    var showBackgroundTrackingDialog by remember { mutableStateOf(false) }
    var pendingResumeStart by remember { mutableStateOf(false) }

    // pendingResumeStart is read before it is cleared, so only the start right after the
    // background dialog is confirmed is a resume.
    fun startTracking() {
        showBackgroundTrackingDialog = false
        viewModel.start(context, resume = pendingResumeStart)
        pendingResumeStart = false
    }

    // A denial does not start tracking; it opens the background tracking dialog instead.
    val backgroundLocationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) startTracking() else showBackgroundTrackingDialog = true
    }

    fun requestBackgroundThenStart() {
        // Background location is requested at most once per saved state; after that, or once
        // granted, tracking starts directly.
        if (requiresBackgroundLocationPermission() &&
            !askedBackgroundBefore.value &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Set before launching so a second start request cannot launch the dialog again while
            // the first is open.
            askedBackgroundBefore.value = true
            backgroundLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            startTracking()
        }
    }

    // Only a permanent denial stops the flow. A grant, or a denial that can still be retried, goes
    // on to start tracking, so a session can run without step counting.
    val activityPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasActivityPermission.value = granted
        askedActivityBefore.value = true
        // With no Activity the permanent-denial check cannot run, so the flow carries on to
        // tracking.
        if (!granted && activity != null &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACTIVITY_RECOGNITION)
        ) {
            showActivitySettingsPrompt = true
        } else {
            requestBackgroundThenStart()
        }
    }

    fun requestActivityThenContinue() {
        when {
            hasActivityPermission.value -> requestBackgroundThenStart()
            !askedActivityBefore.value ||
                (activity != null &&
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACTIVITY_RECOGNITION)) ->
                showActivityRationale = true
            else -> activityPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
        }
    }

    // A denial that still allows a rationale does nothing here, so the next start tap shows the
    // rationale again; only a permanent denial opens the settings prompt.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasLocationPermission.value = granted
        askedLocationBefore.value = true
        if (granted) {
            requestActivityThenContinue()
        } else if (activity != null &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            showLocationSettingsPrompt = true
        }
    }

    // Location permission flow:
    //  - already granted -> continue with the activity and background steps;
    //  - not asked yet or rationale due -> show the rationale first;
    //  - otherwise -> fire the system dialog via the launcher.
    fun onStartRequested() {
        when {
            hasLocationPermission.value -> requestActivityThenContinue()
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent denial, so the saveable flag tells them apart; the first ask
            // always goes through the rationale dialog.
            !askedLocationBefore.value ||
                (activity != null &&
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) ->
                showLocationRationale = true
            else -> locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // Navigate to the summary once a session has been saved.
    LaunchedEffect(sessionSavedId) {
        sessionSavedId?.let {
            // The id is reported as consumed after navigating; the effect reruns only when the id
            // changes.
            onSummary(it)
            viewModel.onSavedSessionIdConsumed()
        }
    }

    val units = LocalAppSettings.current.unitSystem
    val snackbar = LocalSnackbarHostState.current
    val scope = rememberCoroutineScope()
    val palette = LocalFitPalette.current
    val gpsFix by viewModel.gpsFix.collectAsState()

    val isPausedPhase = isRecording && snapshot.isPaused
    // The "session" fallback matches none of the named kinds, so the end dialog uses its generic
    // title.
    val activityKind = if (isRecording) snapshot.activityKind else paused?.activityKind ?: "session"

    // The lock overlay blocks the run controls against accidental touch.
    var locked by rememberSaveable { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showKeepRunning by remember { mutableStateOf(false) }
    // The end summary, open while the user decides how to finish.
    var endingVerdict by remember { mutableStateOf<SessionRules.Verdict?>(null) }
    var preEndWasPaused by remember { mutableStateOf(false) }
    // The lock is saveable, so it is cleared whenever nothing records; otherwise a later session
    // would start locked.
    if (!isRecording) locked = false

    fun onEndRequested() {
        // DISCARD ends at once with a snackbar and no dialog; every other verdict opens the end
        // summary, and only ASK shows the confirm button.
        when (val verdict = viewModel.endVerdict()) {
            SessionRules.Verdict.DISCARD -> {
                viewModel.onEndDiscarded()
                scope.launch { snackbar.showSnackbar("Session discarded") }
            }
            else -> {
                // Records the pause state before the summary opens; Cancel re-applies the pause
                // only if the run was paused beforehand.
                preEndWasPaused = isPausedPhase
                endingVerdict = verdict
            }
        }
    }

    // Show a retry snackbar once when starting the tracking failed.
    LaunchedEffect(snapshot.startFailed) {
        if (snapshot.startFailed) {
            // The flag is cleared before showSnackbar, which suspends until the snackbar closes.
            // Retry re-enters the full permission flow, not just the start call.
            viewModel.onStartFailedShown()
            snackbar.showSnackbar(
                message = "Couldn't start tracking, tap to retry",
                actionLabel = "Retry",
                duration = SnackbarDuration.Long,
            ).let { if (it == SnackbarResult.ActionPerformed) onStartRequested() }
        }
    }

    // Watch GPS for a first fix only while not recording.
    LaunchedEffect(hasLocationPermission.value, isRecording) {
        // GPS is watched for a first fix only with permission and while idle; the effect reruns
        // when either changes.
        viewModel.watchGps(hasLocationPermission.value && !isRecording)
    }

    // End requests coming from outside the screen (e.g. the notification) are
    // consumed here and routed through the end summary while a run is active.
    val endPending by SessionControls.endPending.collectAsState()
    LaunchedEffect(endPending, isRecording) {
        if (!endPending) return@LaunchedEffect
        // The request is consumed even when it is ignored, so it cannot fire later when a new
        // recording starts.
        SessionControls.consumeEnd()
        // If nothing is recording or the summary is already open, the end request is dropped.
        if (isRecording && endingVerdict == null) {
            onEndRequested()
        }
    }

    val summaryMetrics = listOf(
        SessionStat(Units.distance(distanceMeters, units), "Distance", Icons.Outlined.Place, fitAccent),
        SessionStat(Units.pace(currentPace, units, 3.6), "Current pace", Icons.Outlined.Speed, fitInfo),
        SessionStat(Units.pace(avgPace, units, 3.6), "Avg pace", Icons.Outlined.Speed, fitWarning),
        SessionStat(Units.count(steps), "Steps", Icons.AutoMirrored.Outlined.DirectionsWalk, fitSuccess),
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(fitBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
        ) {
        }
        // The overlay only appears during a recording, even if the lock flag is still set.
        if (locked && isRecording) {
            SessionLockOverlay(onDismiss = { locked = false })
        }
        endingVerdict?.let { verdict ->
            val verdictTitle = when (activityKind) {
                "running" -> "Finish your run?"
                "walking" -> "Finish your walk?"
                else -> "Finish your session?"
            }
            EndSessionSummary(
                title = verdictTitle,
                timerSec = watchStyleSec,
                metrics = summaryMetrics,
                showConfirm = verdict == SessionRules.Verdict.ASK,
                onConfirm = {
                    viewModel.onEndConfirmed()
                    endingVerdict = null
                },
                onCancel = {
                    endingVerdict = null
                    if (preEndWasPaused) viewModel.onPauseRequested()
                },
                onDiscard = {
                    viewModel.onEndDiscarded()
                    endingVerdict = null
                },
            )
        }
    }

    if (showSettings) {
        AlertDialog(
            onDismissRequest = { showSettings = false },
            confirmButton = {
                TextButton(onClick = { showSettings = false }) {
                    Text("Done")
                }
            },
            title = { Text("Settings") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Auto-pause", modifier = Modifier.weight(1f))
                    // Auto-pause cannot change mid-session, since it decides whether the timer
                    // follows moving time.
                    Switch(
                        checked = autoPauseEnabled,
                        onCheckedChange = { viewModel.setAutoPause(it) },
                        enabled = !isRecording,
                    )
                }
            },
            containerColor = fitSurface,
        )
    }

    if (showLocationRationale) {
        AlertDialog(
            onDismissRequest = { showLocationRationale = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLocationRationale = false
                        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    },
                ) {
                    Text("Continue")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLocationRationale = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Location access") },
            text = { Text("Outdoor tracking uses your location to map your route and measure distance and pace.") },
        )
    }

    // Location permission permanently denied; deep-link to the app settings.
    if (showLocationSettingsPrompt) {
        AlertDialog(
            onDismissRequest = { showLocationSettingsPrompt = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showLocationSettingsPrompt = false
                        runCatching {
                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            )
                            context.startActivity(intent)
                        }
                    },
                ) {
                    Text("Open settings")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLocationSettingsPrompt = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Location permission needed") },
            text = { Text("Enable location access in app settings to track outdoor sessions.") },
        )
    }

    // Activity recognition rationale, shown before firing the system dialog.
    if (showActivityRationale) {
        AlertDialog(
            onDismissRequest = { showActivityRationale = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showActivityRationale = false
                        activityPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
                    },
                ) {
                    Text("Continue")
                }
            },
            dismissButton = {
                TextButton(onClick = { showActivityRationale = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Step tracking") },
            text = { Text("Allow physical activity access so your steps can be counted during the session.") },
        )
    }

    // Activity recognition permanently denied; deep-link to the app settings.
    if (showActivitySettingsPrompt) {
        AlertDialog(
            onDismissRequest = { showActivitySettingsPrompt = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showActivitySettingsPrompt = false
                        runCatching {
                            val intent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            )
                            context.startActivity(intent)
                        }
                    },
                ) {
                    Text("Open settings")
                }
            },
            dismissButton = {
                TextButton(onClick = { showActivitySettingsPrompt = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Physical activity permission needed") },
            text = { Text("Enable physical activity access in app settings to count steps.") },
        )
    }

    if (showKeepRunning) {
        KeepRunningSheet(
            onDismiss = { showKeepRunning = false },
        )
    }

    // Confirming arms pendingResumeStart, so the next startTracking call passes resume = true.
    if (showBackgroundTrackingDialog) {
        BackgroundTrackingDialog(
            onDismiss = { showBackgroundTrackingDialog = false },
            onConfirm = {
                showBackgroundTrackingDialog = false
                pendingResumeStart = true
                viewModel.onBackgroundTrackingConfirmed()
            },
        )
    }
}
