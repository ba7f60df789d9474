/*
 * Runs the outdoor cardio tracking screen. It reads the view model's live snapshot, or the
 * interrupted session when nothing is recording, and turns it into a timer, metric tiles, status
 * pills and an osmdroid map showing the simplified route. Tapping Start or Resume runs a
 * permission chain: fine location, then activity recognition, then background location. Each step
 * continues, shows a rationale, or offers the app settings screen, and the chain ends in
 * startTracking, which calls resumeSession or startSession depending on pendingResumeStart. Ending
 * asks the view model for a stop verdict: DISCARD drops the session at once, and any other verdict
 * opens an end summary whose buttons save, keep going or discard. A saved session id triggers
 * onSummary once and is then reported back as consumed.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.MutableState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.foundation.clickable
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.ui.draw.clip
import android.content.Context
import android.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import com.obdero.fitnessapp.track.RouteSimplifier
import com.obdero.fitnessapp.track.SegmentKind
import com.obdero.fitnessapp.track.TrackPoint
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.design.StatusPill
import com.obdero.fitnessapp.ui.design.StatusTone
import com.obdero.fitnessapp.ui.theme.FitPalette
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

/**
 * Extra height added to the map on top of its slot when it is measured in measureMapContainer.
 */
private val SHEET_OVERLAP = 24.dp

/**
 * Activity recognition is treated as a runtime permission only from API 29 up, so on older devices
 * hasActivityPermission starts as true and that step is skipped.
 */
private fun requiresRuntimePermission() = Build.VERSION.SDK_INT >= 29

/**
 * Below API 29, requestBackgroundThenStart never asks for ACCESS_BACKGROUND_LOCATION and goes
 * straight to startTracking.
 */
private fun requiresBackgroundLocationPermission() = Build.VERSION.SDK_INT >= 29

/**
 * Outdoor tracking screen. onBack is wired to the header back button, and onSummary receives the
 * id of a session once the view model reports it saved.
 */
@Composable
fun OutdoorCardioScreen(
    viewModel: OutdoorCardioViewModel,
    onBack: () -> Unit,
    onSummary: (sessionId: Long) -> Unit,
) {
    val context = LocalContext.current
    // Needed to ask whether a permission rationale should still be shown.
    val activity = context as? Activity
    // The snapshot is collected with lifecycle awareness. The other flows below use plain
    // collectAsState.
    val snapshot by viewModel.snapshot.collectAsStateWithLifecycle()
    val isRecording = snapshot.isRunning
    val interrupted by viewModel.interruptedSession.collectAsState()
    // When not tracking, an interrupted workout is shown in place of the live snapshot.
    val paused = if (isRecording) null else interrupted
    // Every metric shown below comes from this one display value, so a live run and an interrupted
    // one feed the same widgets.
    val display = outdoorDisplay(snapshot, paused)
    val elapsedSec = display.elapsedSec
    val distanceMeters = display.distanceMeters
    val steps = display.steps
    val avgPace = display.avgPace
    val currentPace = display.currentPace
    val movingSec = display.movingSec
    // With auto-pause on, the timer follows movingSec so it excludes stopped time.
    val autoPauseEnabled by viewModel.autoPause.collectAsState()
    // Example: with auto-pause on, 600 s elapsed and 540 s moving, the big timer shows 540 and
    // SessionTimer gets 600 as elapsedBelowSec. With auto-pause off it shows 600 and nothing
    // below.
    val watchStyleSec = if (autoPauseEnabled) movingSec else elapsedSec
    // Auto-paused is only a display state here. It needs the setting on and the display flagged as
    // stopped, and it is checked after the manual pause when choosing the pill.
    val autoPaused = autoPauseEnabled && display.stopped
    val pathPoints = display.pathPoints
    val pathBreaks = display.pathBreaks

    // Simplified route runs, recomputed only when the path or its breaks change.
    val routeSegments = remember(pathPoints, pathBreaks) {
        // Each run is simplified on its own and later drawn as its own polyline, so separate runs
        // are not joined by a line.
        routeRuns(pathPoints, pathBreaks).map { simplifiedRoute(it) }
    }

    val sessionSavedId = snapshot.lastSavedSessionId

    // Checked once on first composition. After that, only the location launcher's result updates
    // it.
    val hasLocationPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Whether location has already been asked for in this saved-state bundle.
    val askedLocationBefore = rememberSaveable { mutableStateOf(false) }

    // The rationale and settings prompts are plain remember state, so they are not restored after
    // recreation. The asked-before flags above use rememberSaveable and are restored.
    var showLocationRationale by remember { mutableStateOf(false) }
    var showLocationSettingsPrompt by remember { mutableStateOf(false) }
    // Last known position, used to center the map before any path exists.
    val initialCenter = remember { mutableStateOf<GeoPoint?>(null) }
    // One fused client is kept for the screen's lifetime instead of being rebuilt on each
    // recomposition.
    val fusedClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    // Keyed on the permission value, so a grant made during the start flow reruns this and fetches
    // a last location for the map.
    LaunchedEffect(hasLocationPermission.value) {
        if (hasLocationPermission.value) {
            try {
                // A null last location leaves initialCenter unset, and the map then centers on the
                // GPS fix or keeps its zoom-3 default.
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
        // True when the view model reports no step sensor, on devices below API 29, or when the
        // permission is granted. True makes requestActivityThenContinue skip straight to the
        // background step.
        mutableStateOf(
            !viewModel.sensorAvailable ||
                !requiresRuntimePermission() ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Saveable so that after recreation a second tap does not show the first-time rationale again.
    val askedActivityBefore = rememberSaveable { mutableStateOf(false) }
    var showActivityRationale by remember { mutableStateOf(false) }
    var showActivitySettingsPrompt by remember { mutableStateOf(false) }

    // Background location is requested at most once per saved state. Later starts skip the request
    // even if it was denied.
    val askedBackgroundBefore = rememberSaveable { mutableStateOf(false) }
    var showBackgroundTrackingDialog by remember { mutableStateOf(false) }
    // Set true only by the Resume button and false by Start, then cleared in startTracking, so it
    // describes only the tap currently going through the chain.
    var pendingResumeStart by remember { mutableStateOf(false) }

    // pendingResumeStart is read before it is cleared, so only the start that the Resume button
    // began is a resume.
    fun startTracking() {
        // Closing the dialog here matters because BackgroundTrackingDialog's Start button also
        // ends up in this function.
        showBackgroundTrackingDialog = false
        if (pendingResumeStart) viewModel.resumeSession() else viewModel.startSession()
        pendingResumeStart = false
    }

    // A denial does not block tracking. It opens BackgroundTrackingDialog, whose Start still calls
    // startTracking.
    val backgroundLocationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) startTracking() else showBackgroundTrackingDialog = true
    }

    // Example: on API 29+ with background location not granted, the first call sets the flag and
    // launches the request. Any later call finds the flag set and starts tracking directly.
    fun requestBackgroundThenStart() {
        if (requiresBackgroundLocationPermission() &&
            !askedBackgroundBefore.value &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The flag is set before launching so a second tap during the system dialog cannot
            // queue another request.
            askedBackgroundBefore.value = true
            backgroundLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            startTracking()
        }
    }

    // Launched either from the rationale's Continue button or directly when asking again.
    val activityPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasActivityPermission.value = granted
        askedActivityBefore.value = true
        // A denial with no rationale due is treated as permanent and opens the settings prompt,
        // and the chain stops there. A denial where a rationale is still due, or a missing
        // Activity, continues to the background step, so tracking starts without step counting.
        if (!granted && activity != null &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACTIVITY_RECOGNITION)
        ) {
            showActivitySettingsPrompt = true
        } else {
            requestBackgroundThenStart()
        }
    }

    // The first time always shows the rationale dialog. After one answer, the rationale comes back
    // only when the system says it should, otherwise the system dialog is launched directly.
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

    // After a grant, the chain moves on to activity recognition. After a denial where a rationale
    // is still due, nothing else happens until Start is tapped again.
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
            // shouldShowRequestPermissionRationale needs an Activity. If the context is not one,
            // only the first attempt shows the rationale and later ones launch the system dialog.
            !askedLocationBefore.value ||
                (activity != null &&
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) ->
                showLocationRationale = true
            else -> locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // Navigate to the summary once a session has been saved.
    LaunchedEffect(sessionSavedId) {
        // onSummary runs before the id is reported consumed, so navigation is requested with the
        // id still set.
        sessionSavedId?.let {
            onSummary(it)
            viewModel.onSavedSessionIdConsumed()
        }
    }

    val units = LocalAppSettings.current.unitSystem
    val snackbar = LocalSnackbarHostState.current
    val scope = rememberCoroutineScope()
    val palette = LocalFitPalette.current
    val gpsFix by viewModel.gpsFix.collectAsState()

    // Manual pause only counts while recording. An interrupted session is shown through paused,
    // not through this flag.
    val isPausedPhase = isRecording && snapshot.isPaused
    // Falls back to "session" when neither a live nor an interrupted session supplies a kind. This
    // value drives the header title and the end dialog's wording.
    val activityKind = if (isRecording) snapshot.activityKind else paused?.activityKind ?: "session"

    // The lock overlay blocks the run controls against accidental touch.
    var locked by rememberSaveable { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showKeepRunning by remember { mutableStateOf(false) }
    // The end summary, open while the user decides how to finish.
    var endingVerdict by remember { mutableStateOf<SessionRules.Verdict?>(null) }
    // Records whether the run was manually paused when End was tapped, so Keep going can pause it
    // again.
    var preEndWasPaused by remember { mutableStateOf(false) }
    // Written during composition, so the lock is always dropped as soon as recording stops and the
    // next run starts unlocked.
    if (!isRecording) locked = false

    fun onEndRequested() {
        // Example: a DISCARD verdict discards the session and only shows a snackbar. ASK or any
        // other verdict opens EndSessionSummary, with shortSession true only for ASK.
        when (val verdict = viewModel.stopVerdict()) {
            SessionRules.Verdict.DISCARD -> {
                viewModel.discardSession()
                scope.launch { snackbar.showSnackbar("Session discarded") }
            }
            else -> {
                // Captured before endingVerdict is set, so the dialog's Keep going sees the pause
                // state from before ending.
                preEndWasPaused = isPausedPhase
                endingVerdict = verdict
            }
        }
    }

    // Show a retry snackbar once when starting the tracking failed.
    LaunchedEffect(snapshot.startFailed) {
        // The flag is cleared before the suspending snackbar call, so a recomposition during the
        // snackbar does not show it twice. Retry sends the user back through the whole permission
        // chain.
        if (snapshot.startFailed) {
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
        // Reruns whenever either key changes. GPS is watched only with permission and while idle,
        // and recording stops the watch.
        viewModel.watchGps(hasLocationPermission.value && !isRecording)
    }

    // End requests coming from outside the screen (e.g. the notification) are
    // consumed here and routed through the end summary while a run is active.
    val endPending by SessionControls.endPending.collectAsState()
    // The request is consumed even when not recording, so an end request that arrives while idle
    // is dropped.
    LaunchedEffect(endPending, isRecording) {
        if (!endPending) return@LaunchedEffect
        SessionControls.consumeEnd()
        // Skipped while the end summary is already open, so repeated end requests do not reopen it
        // or overwrite preEndWasPaused.
        if (isRecording && endingVerdict == null) {
            onEndRequested()
        }
    }

    // The same list feeds the metric grid and the end summary, so both show identical values.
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
        // BoxWithConstraints supplies maxHeight, which sizes the map to 40% of the available
        // height.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Density turns the dp stroke widths and dot radii into pixels for the Android Paint
            // objects used by osmdroid.
            val density = LocalDensity.current.density
            // Theme colors are converted to ARGB ints because osmdroid overlays draw with
            // android.graphics.Paint.
            val routeColor = fitAccent.toArgb()
            val startColor = fitSuccess.toArgb()
            val ringColor = fitSurface.toArgb()
            val mapHeight = maxHeight * 0.4f
            Column(Modifier.fillMaxSize()) {
                // The map runs under the sheet below it; the route overlay draws even without tiles.
                AndroidView(
                    factory = ::createMapView,
                    modifier = Modifier.fillMaxWidth().height(mapHeight).clipToBounds()
                        .layout { measurable, constraints -> measureMapContainer(measurable, constraints) },
                    update = { map ->
                        val here = if (isRecording) null else gpsFix?.point ?: initialCenter.value
                        updateMapView(palette, pathPoints, routeSegments, startColor, ringColor, density, here, routeColor, map)
                    },
                )
                // weight(1f) gives the sheet all the height the map leaves, and it scrolls when
                // the content is taller.
                Column(
                    Modifier.fillMaxWidth().weight(1f).background(fitBackground).verticalScroll(rememberScrollState())
                        .padding(horizontal = FitSpacing.screenSide, vertical = FitSpacing.m),
                    verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        HeaderIconButton(Icons.AutoMirrored.Filled.ArrowBack, "Back", onClick = onBack)
                        Text(ActivityNames.title("outdoor", activityKind), Modifier.weight(1f), style = FitType.h2)
                        HeaderIconButton(Icons.Outlined.Settings, "Session settings", onClick = { showSettings = true })
                    }
                    when {
                        // Pill priority: recording, then interrupted, then GPS ready, then
                        // waiting. Without location permission and with nothing else to show, no
                        // pill appears.
                        isRecording -> Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.s)) {
                            when {
                                // A manual pause is checked before auto-pause, so it wins when
                                // both apply.
                                isPausedPhase -> StatusPill("Paused", StatusTone.WARNING)
                                autoPaused -> StatusPill("Auto-paused", StatusTone.WARNING)
                                else -> StatusPill("Tracking…", StatusTone.SUCCESS, pulse = true)
                            }
                            // No walk/run pill appears until the snapshot carries a segment kind.
                            snapshot.segmentKind?.let { WalkRunPill(it, snapshot.segmentManual, viewModel::setSegmentKind) }
                        }
                        paused != null -> StatusPill("Interrupted", StatusTone.WARNING)
                        gpsFix?.ready == true -> StatusPill("GPS ready", StatusTone.SUCCESS)
                        hasLocationPermission.value -> StatusPill("Waiting for GPS…", StatusTone.NEUTRAL, pulse = true)
                    }
                    // The second line of elapsed time appears only with auto-pause on, when the
                    // main figure is moving time.
                    SessionTimer(watchStyleSec, elapsedBelowSec = if (autoPauseEnabled) elapsedSec else null)
                    SessionMetricGrid(summaryMetrics)
                    when {
                        isRecording -> SessionControls(
                            paused = isPausedPhase,
                            onPauseToggle = { if (isPausedPhase) viewModel.resumePausedSession() else viewModel.pauseSession() },
                            onEnd = { onEndRequested() },
                            onLock = { locked = true },
                        )
                        // Interrupted sessions get resume and end actions instead of the live
                        // controls.
                        paused != null -> {
                            // The interrupted session is offered to resume or end.
                            if (paused.closedBySystem) ClosedBySystemNotice(onKeepRunning = { showKeepRunning = true })
                            // The flag must be set before onStartRequested, because the chain may
                            // finish synchronously and startTracking reads it to pick
                            // resumeSession.
                            PrimaryButton("Resume session", {
                                pendingResumeStart = true
                                onStartRequested()
                            })
                            // Ending an interrupted session calls the view model directly, without
                            // a stop verdict or the end summary.
                            SecondaryButton("End session", { viewModel.endInterruptedSession() }, Modifier.fillMaxWidth())
                        }
                        else -> PrimaryButton("Start", {
                            // Clearing the flag keeps an earlier, abandoned Resume tap from
                            // turning this Start into a resume.
                            pendingResumeStart = false
                            // A start without a GPS lock goes ahead with a warning.
                            if (hasLocationPermission.value && gpsFix?.ready != true) {
                                scope.launch { snackbar.showSnackbar("Need GPS lock for accurate tracking") }
                            }
                            onStartRequested()
                        }, icon = Icons.Filled.PlayArrow)
                    }
                }
            }
        }
        // Drawn after the map and sheet inside the Box, so it covers them. It is also tied to
        // isRecording in case locked has not been reset yet.
        if (locked && isRecording) {
            SessionLockOverlay(onUnlock = { locked = false })
        }
        // The end summary shows the same timer value as the screen, moving time when auto-pause is
        // on.
        endingVerdict?.let { verdict ->
            val verdictTitle = when (activityKind) {
                "running" -> "Finish your run?"
                "walking" -> "Finish your walk?"
                else -> "Finish your session?"
            }
            EndSessionSummary(
                title = verdictTitle,
                elapsedSec = watchStyleSec,
                metrics = summaryMetrics,
                shortSession = verdict == SessionRules.Verdict.ASK,
                onSave = {
                    viewModel.stopSession()
                    endingVerdict = null
                },
                onKeepGoing = {
                    endingVerdict = null
                    if (preEndWasPaused) viewModel.pauseSession()
                },
                onDiscard = {
                    viewModel.discardSession()
                    endingVerdict = null
                },
            )
        }
    }

    // The Auto-pause switch is disabled while recording, so the setting can only change between
    // sessions.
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

    // Continue launches the system permission dialog. Cancel only closes this one and leaves the
    // chain stopped.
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
        // If startActivity throws, runCatching drops the exception and the prompt simply stays
        // closed.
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
        // The result of this request arrives in activityPermissionLauncher, which then continues
        // or shows the settings prompt.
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
        // Same settings deep link as the location prompt, reached only after a denial with no
        // rationale due.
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

    // Opened from ClosedBySystemNotice on an interrupted session that the system closed.
    if (showKeepRunning) {
        KeepRunningSheet(
            onDismiss = { showKeepRunning = false },
        )
    }

    // Confirming starts (or resumes, as the tap asked) the tracking.
    if (showBackgroundTrackingDialog) {
        // Dismissing leaves pendingResumeStart set, so a later start from the chain still resumes
        // if Resume began it.
        BackgroundTrackingDialog(
            onDismiss = { showBackgroundTrackingDialog = false },
            onStart = { startTracking() },
        )
    }
}

/**
 * Builds the map view once: MAPNIK tiles, pinch zoom, hidden zoom buttons, and zoom 3 until a path
 * or location raises it.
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
    // Example: a slot 320 px high at density 2 adds 48 px, so the map is measured 368 px tall but
    // the layout reports 320 px and places it at the top.
    val stretchedHeight = constraints.maxHeight + SHEET_OVERLAP.roundToPx()
    val placeable = measurable.measure(
        constraints.copy(
            minHeight = stretchedHeight,
            maxHeight = stretchedHeight,
        ),
    )
    return layout(constraints.maxWidth, constraints.maxHeight) {
        placeable.place(0, 0)
    }
}

/**
 * Rebuilds every overlay on each update from the current path, route runs and position.
 */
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
    // Styling is reapplied on every update, so a palette switch between light and dark takes
    // effect on the next recomposition.
    MapStyle.apply(map, palette.isDark, palette.surface.toArgb())
    // Overlays are cleared first so the polylines and dots added below do not stack up across
    // recompositions.
    map.overlays.clear()
    if (pathPoints.isNotEmpty()) {
        routeRuns.forEach { run ->
            map.overlays.add(
                Polyline().apply {
                    setPoints(run.toList())
                    outlinePaint.color = routeColor
                    // Stroke widths are given in dp and multiplied by density here, e.g. 4.5 × 2.0
                    // = 9 px.
                    outlinePaint.strokeWidth = 4.5f * density
                    outlinePaint.strokeCap = Paint.Cap.ROUND
                    outlinePaint.strokeJoin = Paint.Join.ROUND
                    outlinePaint.isAntiAlias = true
                },
            )
        }
        // The start dot uses the first raw path point, not a simplified one.
        map.overlays.add(DotOverlay(pathPoints.first(), startColor, ringColor, 6f * density))
    }
    // The current-position dot is added only when here is set, which happens only while not
    // recording.
    here?.let { map.overlays.add(DotOverlay(it, routeColor, ringColor, 7f * density, true)) }

    if (pathPoints.isNotEmpty()) {
        // Zoom is raised only when it is below 15, so a zoom the user set at 15 or above is kept.
        // The view animates to the newest point.
        if (map.zoomLevelDouble < 15) map.controller.setZoom(17.5)
        map.controller.animateTo(pathPoints.last())
    } else if (here != null) {
        // With no path yet, the map jumps to the position without animating, at a slightly lower
        // zoom than for a route.
        if (map.zoomLevelDouble < 15) map.controller.setZoom(17.0)
        map.controller.setCenter(here)
    }
    // Forces a redraw so the rebuilt overlay list shows immediately.
    map.invalidate()
}

/**
 * Writes a pending verdict into state held by the caller. Null closes the end flow.
 */
private fun writeEnding(
    ending: MutableState<SessionRules.Verdict?>,
    value: SessionRules.Verdict?,
) {
    ending.value = value
}

/**
 * Stores whether the session was paused when ending began.
 */
private fun writePausedBeforeEnd(
    pausedBeforeEnd: MutableState<Boolean>,
    value: Boolean,
) {
    pausedBeforeEnd.value = value
}

/**
 * The end-of-session flow. Too-short sessions are discarded outright with a snackbar;
 * any other verdict pauses the session if it was running and records the verdict as pending.
 */
fun onEndRequested(
    viewModel: OutdoorCardioViewModel,
    scope: CoroutineScope,
    wasPaused: Boolean,
    snackbar: SnackbarHostState,
    pausedBeforeEnd: MutableState<Boolean>,
    ending: MutableState<SessionRules.Verdict?>,
) {
    // DISCARD never reaches the pending-verdict state, so no end dialog opens for it.
    when (val verdict = viewModel.stopVerdict()) {
        SessionRules.Verdict.DISCARD -> {
            viewModel.discardSession()
            scope.launch { snackbar.showSnackbar("Session too short to save") }
        }
        else -> {
            // Remember whether the clock was already paused before ending.
            writePausedBeforeEnd(pausedBeforeEnd, wasPaused)
            // Pauses only a running session so the clock stops while the verdict is pending. The
            // stored wasPaused lets the caller restore the earlier state.
            if (!wasPaused) viewModel.pauseSession()
            writeEnding(ending, verdict)
        }
    }
}

// Simplifies a drawn route; each point's index in the list is kept as its order in the track.
fun simplifiedRoute(points: List<GeoPoint>): List<GeoPoint> =
    RouteSimplifier.simplify(points.mapIndexed { i, p -> TrackPoint(p.latitude, p.longitude, i.toLong()) })
        .map { GeoPoint(it.lat, it.lng) }

/**
 * Pill for the current walk or run segment. Tapping opens a menu: choosing a kind passes it to
 * onSet, and the Auto-detect entry passes null.
 */
@Composable
private fun WalkRunPill(kind: SegmentKind, manual: Boolean, onSet: (SegmentKind?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val label = if (kind == SegmentKind.RUN) "Running" else "Walking"
    Box(contentAlignment = Alignment.TopStart) {
        // The suffix marks a kind the user set by hand rather than one detected.
        val text = when {
            manual -> "$label · set by you"
            else -> label
        }
        StatusPill(
            text,
            StatusTone.INFO,
            Modifier
                .clip(FitShapes.pill)
                .clickable(onClickLabel = "Set running or walking") { open = true },
            true,
        )
        // The menu is anchored to the Box that wraps the pill. Every item closes it before calling
        // onSet.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            listOf(SegmentKind.RUN to "Running", SegmentKind.WALK to "Walking").forEach { (k, l) ->
                DropdownMenuItem(
                    text = { Text(if (manual && k == kind) "$l ✓" else l) },
                    onClick = { open = false; onSet(k) },
                )
            }
            // Auto-detect is offered only while a manual kind is in force, since otherwise
            // detection is already active.
            if (manual) DropdownMenuItem(
                text = { Text("Auto-detect from speed") },
                onClick = { open = false; onSet(null) },
            )
        }
    }
}
