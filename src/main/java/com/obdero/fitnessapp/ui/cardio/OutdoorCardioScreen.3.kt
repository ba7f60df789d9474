/*
 * Renders the outdoor cardio tracking screen: an osmdroid map of the recorded route with a header
 * overlaid, and a bottom sheet whose content and buttons follow one of three cases. The cases are
 * an interrupted session offered for resume, an idle ready-to-start state, or a live session that
 * may be paused. The view model's state, snapshot, gpsFix, autoPause and heart-rate flows are
 * collected into Compose state, and every button calls back into the view model. Precise location,
 * background location and activity recognition each have their own launcher and a saveable "asked
 * before" flag. A lifecycle observer re-reads permissions on each resume and finishes a start that
 * was blocked on location access.
 */
package com.obdero.fitnessapp.ui.cardio

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toDrawable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obdero.fitnessapp.R
import com.obdero.fitnessapp.track.SegmentKind
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.design.StatusPill
import com.obdero.fitnessapp.ui.design.StatusTone
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBackground
import com.obdero.fitnessapp.ui.theme.FitInfo
import com.obdero.fitnessapp.ui.theme.FitPalette
import com.obdero.fitnessapp.ui.theme.FitRadius
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSuccess
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.FitWarning
import com.obdero.fitnessapp.units.Units
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

@Composable
fun OutdoorCardioScreen(
    palette: FitPalette,
    activityType: String,
    consumePending: () -> InterruptedSessionUi?,
    onComplete: (com.obdero.fitnessapp.data.session.SessionSummary) -> Unit,
    onBack: () -> Unit,
    onOpenPrivacy: () -> Unit = {},
    onOpenSetupChecks: () -> Unit = {},
    onOpenBatterySetup: () -> Unit = {},
    viewModel: OutdoorCardioViewModel = viewModel(),
) {
    // Collected as Compose state, so any new emission from the view model recomposes the screen
    // and re-runs the map update block below.
    val state by viewModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    // Recomputed only when the context changes; the LocationSetup helpers take it to decide on
    // rationale and settings prompts.
    val activity = remember(context) { context.findActivity() }
    // Saveable, so it survives configuration changes; LocationSetup.showSettingsAffordance reads
    // it to tell a first denial from a repeated one.
    var requestedLocationBefore by rememberSaveable { mutableStateOf(false) }
    // The result map is ignored and precise access is checked directly, so a grant of only
    // approximate location still counts as a denial here.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { _ ->
        if (hasPreciseLocationGranted(context)) {
            // On success this path calls startSession rather than beginActiveSession, which
            // beginWithPermissions uses.
            viewModel.startSession()
        } else {
            if (LocationSetup.showSettingsAffordance(activity, requestedLocationBefore)) {
                openAppPermissionSettings(context)
            }
        }
    }

    // Background location is requested separately; a denial offers the system
    // settings and lets the view model decide whether tracking can go on.
    var requestedBackgroundLocationBefore by rememberSaveable { mutableStateOf(false) }
    // Used only on API 29 and above, where background location is a separate permission from
    // foreground location.
    val backgroundLocationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) {
            if (LocationSetup.showSettingsAffordance(activity, requestedBackgroundLocationBefore)) {
                openAppPermissionSettings(context)
            }
            // handlePermissionRevoked returns a Boolean; the snackbar is shown only when it
            // returns false.
            scope.launch {
                if (!viewModel.handlePermissionRevoked())
                    snackbarHostState.showSnackbar("Location permission is required for GPS tracking.")
            }
        }
    }

    // Works like the location flag: it records that activity recognition has been asked for, so a
    // second denial can lead to settings or to the rationale flag.
    var requestedActivityBefore by rememberSaveable { mutableStateOf(false) }
    val activityPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            viewModel.startActivityRecognitionIfConnected()
        } else if (LocationSetup.showSettingsAffordance(activity, requestedActivityBefore)) {
            openAppPermissionSettings(context)
        }
    }

    // Saveable so the lock survives rotation; the lock button toggles it and the resume observer
    // recomputes it.
    var locked by rememberSaveable { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showLocationRationale by remember { mutableStateOf(false) }
    // Set when a start is blocked by missing location access; the ON_RESUME observer clears it and
    // continues the start once access is granted.
    var resumeRequested by remember { mutableStateOf(false) }
    var showBackgroundTrackingDialog by remember { mutableStateOf(false) }
    var showActivityRationale by remember { mutableStateOf(false) }
    var showKeepRunning by remember { mutableStateOf(false) }
    var pausedBeforeEnd by remember { mutableStateOf(false) }
    var ending by remember { mutableStateOf(false) }
    val snapshot by viewModel.snapshot.collectAsState()
    // Permissions are requested only from Start or Resume, not on opening this screen.
    var hasLocationPermission by remember {
        // The initial value uses hasLocationPermission, but the ON_RESUME observer later
        // overwrites it with hasPreciseLocationGranted, so the two checks must agree for the flag
        // to stay stable.
        mutableStateOf(hasLocationPermission(context))
    }
    var hasActivityPermission by remember {
        mutableStateOf(hasActivityRecognitionPermission(context))
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Shown once per restored map, so re-entering the screen doesn't repeat the notice.
    val mapTrimmedNotices = com.obdero.fitnessapp.data.session.MapTrimmedNotices(context)
    val trimmedMessage = stringResource(R.string.outdoor_map_trimmed_on_resume)
    LaunchedEffect(Unit) {
        // Reading state inside snapshotFlow makes the flow re-emit when mapTrimmed changes. The
        // collector suspends while a snackbar is showing.
        snapshotFlow { state.mapTrimmed }
            .collect { trimmed ->
                if (trimmed && mapTrimmedNotices.shouldNotify(state.pathPoints)) {
                    mapTrimmedNotices.markNotified(state.pathPoints)
                    snackbarHostState.showSnackbar(
                        trimmedMessage,
                        duration = SnackbarDuration.Long,
                    )
                }
            }
    }

    // Re-check permissions when returning from system settings and continue a
    // resume that was waiting for location access.
    DisposableEffect(lifecycleOwner, viewModel) {
        // Captures the delegated state variables, so each event reads their current values rather
        // than those from when the observer was made.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                hasLocationPermission = hasPreciseLocationGranted(context)
                hasActivityPermission = hasActivityRecognitionPermission(context)
                // Both conditions are needed: a resume while location access is still missing
                // leaves resumeRequested set for the next return.
                if (resumeRequested && hasLocationPermission) {
                    resumeRequested = false
                    // beginActiveSession returns whether activity recognition should start; both
                    // the fallback notice and the permission step below depend on it.
                    val shouldStartActivityRecognition = viewModel.beginActiveSession()
                    if (shouldStartActivityRecognition) {
                        AccelerometerFallbackNotices(context)
                            .initializeForTrackedSession(viewModel.plausibleStepEvidence)
                    }
                    // Locks the controls only when the session is paused and the state says it can
                    // resume.
                    locked = viewModel.isPaused && state.canResume
                    // The view model decides from the current heart-rate connection state whether
                    // the no-data dialog should be shown for this run.
                    showKeepRunning = viewModel.promptClosedBySystemThisRunIfApplicable(viewModel.hr.connectionState.value)
                    if (shouldStartActivityRecognition) {
                        if (hasActivityRecognitionPermission(context)) viewModel.startActivityRecognitionIfConnected()
                        else {
                            requestedActivityBefore = true
                            activityPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
                        }
                    }
                }
                // Refreshed on each return so the warning clears once it has been fixed.
                viewModel.refreshExactAlarmReliability()
            }
        }
        // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME at once, so
        // this check also runs on first composition.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect is keyed on lifecycleOwner and viewModel, so a change in either removes the
        // old observer before a new one is added.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Remembered so consumePending runs on the first composition only, not on every recomposition.
    val pendingInitial = remember { consumePending() }
    val gpsFix by viewModel.gpsFix.collectAsState()
    // Holds the last point of the interrupted session's path, or null. It is used as a map center
    // before any live fix arrives.
    val initialCenter by remember {
        mutableStateOf<GeoPoint?>(pendingInitial?.pathPoints?.lastOrNull())
    }

    // Keyed on Unit, so it runs once when the screen enters composition.
    LaunchedEffect(Unit) { viewModel.bindPendingSessionIfAny() }

    // Asks for what tracking still needs, then begins the session.
    fun beginWithPermissions() {
        if (!hasLocationPermission) {
            resumeRequested = true
            // When the system says a rationale is due, the dialog at the bottom asks first; its
            // Grant button launches the same request.
            if (LocationSetup.shouldShowRationale(activity)) {
                showLocationRationale = true
            } else {
                requestedLocationBefore = true
                locationPermissionLauncher.launch(LocationSetup.preciseRequestPermissions())
            }
            return
        }
        val shouldStartActivityRecognition = viewModel.beginActiveSession()
        // Background location is a separate runtime permission only from API 29, so older devices
        // skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // The system request is launched only the first time; after that only the dialog flag
            // is set.
            if (requestedBackgroundLocationBefore) {
                showBackgroundTrackingDialog = true
            } else {
                requestedBackgroundLocationBefore = true
                backgroundLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }
        if (shouldStartActivityRecognition) {
            // Activity recognition follows the same pattern: start it if granted, raise the
            // rationale flag if already asked once, or else ask now.
            if (hasActivityPermission) {
                viewModel.startActivityRecognitionIfConnected()
            } else if (requestedActivityBefore) {
                showActivityRationale = true
            } else {
                requestedActivityBefore = true
                activityPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
            }
        }
    }

    val pausedRunning = viewModel.isPaused
    // A paused session still counts as running, so the live controls and metrics stay visible
    // while paused.
    val isRunning = viewModel.isRunning || pausedRunning
    // The interrupted-session card shows only when nothing is running; once a session runs,
    // pendingInitial no longer affects the UI.
    val paused = if (!isRunning) pendingInitial else null
    val pathPoints = state.pathPoints
    val routeRuns = state.routeRuns
    val units = UnitPrefs.current.value
    val timerSec = state.elapsedSeconds
    val autoPaused = state.autoPaused
    val elapsedSec = state.elapsedWallSeconds

    val autoPause by viewModel.autoPause.collectAsState()
    val hr by viewModel.hr.hr.collectAsState()
    // Only live metrics are shown during a session.
    val metrics = remember(snapshot, hr, units) {
        listOf(
            SessionStat(
                value = Units.distance(snapshot.distanceMeters, units),
                label = "Distance",
                icon = Icons.Outlined.Place,
                tint = palette.accent,
            ),
            SessionStat(
                value = Units.pace(snapshot.currentSpeedMps?.takeIf { it > 0 }?.let { 1000.0 / it }, units, snapshot.currentSpeedMps),
                label = "Current pace",
                icon = Icons.Outlined.Speed,
                tint = palette.info,
            ),
            SessionStat(
                value = Units.pace(snapshot.avgPaceSecPerKm, units, snapshot.currentSpeedMps),
                label = "Avg pace",
                icon = Icons.Outlined.Speed,
                tint = palette.warning,
            ),
            SessionStat(
                value = snapshot.steps.toString(),
                label = "Steps",
                icon = Icons.AutoMirrored.Outlined.DirectionsWalk,
                tint = palette.success,
            ),
            SessionStat(
                value = hr?.toString() ?: "--",
                label = "BPM",
                icon = hrTrendIcon(snapshot.hrTrend),
                tint = palette.error,
                trendColor = hrTrendColor(snapshot.hrTrend, palette),
            ),
        )
    }

    CompositionLocalProvider(LocalFitPalette provides palette) {
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(FitBackground),
    ) {
        // Captured to cap the bottom sheet at 60 percent of the screen height.
        val screenHeight = maxHeight

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the map whatever height the bottom sheet leaves free.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // Colors are converted to ARGB ints here because the Android Paint and Polyline
                // APIs in the update block take ints; density turns dp sizes into pixels.
                val infoArgb = FitInfo.toArgb()
                val successArgb = FitSuccess.toArgb()
                val surfaceArgb = palette.surface.toArgb()
                val density = LocalDensity.current.density
                // Priority: the last recorded point, then, when idle with no interrupted session,
                // the live fix or the interrupted path's last point. Otherwise only the live fix
                // is used. A null result draws no marker and leaves the camera where it is.
                val mapCenter = when {
                    pathPoints.isNotEmpty() -> pathPoints.last()
                    !isRunning && paused == null -> gpsFix?.point ?: initialCenter
                    else -> gpsFix?.point
                }

                // The MapView is created once by the factory; the update lambda runs again
                // whenever state it reads changes.
                AndroidView(
                    factory = { ctx -> MapView(ctx) },
                    modifier = Modifier
                        .layout { measurable, constraints ->
                            val placeable = measurable.measure(constraints)
                            layout(placeable.width, placeable.height) {
                                placeable.placeRelative(0, 0)
                            }
                        }
                        .clipToBounds(),
                    update = { mapView ->
                        com.obdero.fitnessapp.data.cardio.TrackMapUpdateRouter.onMapViewUpdate(
                            hasProjection = mapView.projection != null,
                            isLayoutInProgress = mapView.isLayoutInProgress,
                        ) {
                            mapView.setBackgroundColor(
                                if (palette.isDark) 0xFF111827.toInt() else 0xFFF9FAFB.toInt(),
                            )
                            // Overlays are rebuilt from scratch on each update, so old polylines
                            // and markers never pile up.
                            mapView.overlays.clear()

                            // Each recorded run is drawn as its own polyline.
                            routeRuns.forEach { run ->
                                if (run.size >= 2) {
                                    val line = org.osmdroid.views.overlay.Polyline().apply {
                                        // Stroke widths are given in dp and scaled by density: 6
                                        // dp at density 2.0 is 12 px.
                                        outlinePaint.strokeWidth = 6f * density
                                        outlinePaint.strokeCap = android.graphics.Paint.Cap.ROUND
                                        outlinePaint.strokeJoin = android.graphics.Paint.Join.ROUND
                                        outlinePaint.color = successArgb
                                        @Suppress("DEPRECATION")
                                        setPoints(run)
                                    }
                                    mapView.overlays.add(line)
                                }
                            }

                            if (mapCenter != null) {
                                // The marker icon is drawn by hand. At density 2.0, size is 32 px
                                // and both circles have radius 32 / 2.5 = 12.8 px. The
                                // info-colored fill is drawn first, then a 2 dp surface-colored
                                // ring over its edge.
                                val marker = org.osmdroid.views.overlay.Marker(mapView).apply {
                                    position = mapCenter
                                    icon = run {
                                        val size = (16 * density).toInt()
                                        android.graphics.Bitmap
                                            .createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
                                            .also { bmp ->
                                                val canvas = android.graphics.Canvas(bmp)
                                                canvas.drawCircle(
                                                    size / 2f, size / 2f, size / 2.5f,
                                                    android.graphics.Paint().apply {
                                                        isAntiAlias = true
                                                        color = infoArgb
                                                    },
                                                )
                                                canvas.drawCircle(
                                                    size / 2f, size / 2f, size / 2.5f,
                                                    android.graphics.Paint().apply {
                                                        isAntiAlias = true
                                                        color = surfaceArgb
                                                        style = android.graphics.Paint.Style.STROKE
                                                        strokeWidth = 2f * density
                                                    },
                                                )
                                            }
                                            .toDrawable(mapView.resources)
                                    }
                                    // Centered anchors put the middle of the dot, not its bottom
                                    // edge, on the position.
                                    setAnchor(
                                        org.osmdroid.views.overlay.Marker.ANCHOR_CENTER,
                                        org.osmdroid.views.overlay.Marker.ANCHOR_CENTER,
                                    )
                                }
                                mapView.overlays.add(marker)
                            }
                            (mapView.overlayManager.tilesOverlay).setColorFilter(null)
                            // Zoom is reset to 16 on every update. When the path has more than one
                            // point, the posted bounding-box zoom below overrides it afterwards.
                            mapView.controller.setZoom(16.0)

                            if (pathPoints.isNotEmpty()) {
                                val allPoints = pathPoints
                                if (allPoints.size == 1) {
                                    mapView.controller.setCenter(allPoints[0])
                                } else if (allPoints.size > 1) {
                                    // The bounding box is fitted in a posted runnable, after the
                                    // current layout pass. Projection and layout are checked again
                                    // because the map may have changed by the time it runs. The
                                    // fit is animated and keeps a 100-pixel border.
                                    val bb = org.osmdroid.util.BoundingBox.fromGeoPoints(allPoints)
                                    mapView.post {
                                        if (mapView.projection != null && !mapView.isLayoutInProgress) {
                                            mapView.zoomToBoundingBox(bb, true, 100)
                                        }
                                    }
                                }
                            } else mapCenter?.let {
                                // With no recorded path, the camera follows the same mapCenter
                                // used for the marker.
                                mapView.controller.setCenter(it)
                            }
                        }
                    },
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(FitSpacing.l, FitSpacing.m),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HeaderIconButton(
                        icon = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        onClick = onBack,
                    )
                    Spacer(Modifier.width(FitSpacing.s))
                    Text(
                        ActivityNames.title("outdoor", activityType),
                        modifier = Modifier
                            .clip(FitShapes.pill)
                            .background(FitSurface.copy(alpha = 0.92f))
                            .padding(FitSpacing.m, FitSpacing.s),
                        style = FitType.h3,
                        color = FitTextPrimary,
                    )
                    Spacer(Modifier.weight(1f))
                    // The settings button is hidden while an interrupted session waits for Resume
                    // or End.
                    if (paused == null) {
                        // Remembered so the same lambda instance is passed on every recomposition.
                        val openSettings = remember {
                            { -> showSettings = true }
                        }
                        HeaderIconButton(
                            icon = Icons.Outlined.Settings,
                            contentDescription = "Session settings",
                            onClick = openSettings,
                        )
                    }
                }

                if (isRunning) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .statusBarsPadding()
                            .padding(top = 72.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Branch order sets precedence: manual pause beats auto-pause, and both
                        // beat the waiting-for-GPS state; "Tracking…" shows only once points
                        // exist.
                        when {
                            pausedRunning -> {
                                StatusPill("Paused", StatusTone.WARNING, showDot = true)
                            }
                            autoPaused -> {
                                StatusPill("Auto-paused", StatusTone.WARNING, showDot = true)
                            }
                            pathPoints.isEmpty() -> {
                                StatusPill("Waiting for GPS…", StatusTone.NEUTRAL, showDot = true, pulse = true)
                            }
                            else -> {
                                Row(
                                    horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    StatusPill("Tracking…", StatusTone.SUCCESS, showDot = true, pulse = true)
                                    // With no segment kind yet, the early return leaves only the
                                    // tracking pill in the row.
                                    val currentKind = snapshot.segmentKind ?: return@Row
                                    val manual = snapshot.segmentManual
                                    WalkRunPill(currentKind, manual, viewModel::setSegmentManual)
                                }
                            }
                        }
                    }
                }
            }

            // The sheet can grow to 60 percent of the screen height, and its rounded top overlaps
            // nothing because it follows the map in the column.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = screenHeight * 0.6f)
                    .clip(RoundedCornerShape(topStart = FitRadius.Large, topEnd = FitRadius.Large))
                    .background(FitBackground)
                    .padding(FitSpacing.screenSide, FitSpacing.l, FitSpacing.screenSide, FitSpacing.m),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // weight(1f) makes this inner part scroll, so the action buttons below stay pinned
                // at the bottom of the sheet.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = FitSpacing.m),
                    verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (!viewModel.sensorAvailable) {
                        Text(
                            "No step counter on this phone. Distance, pace and route still work.",
                            style = FitType.caption,
                            color = FitTextSecondary,
                        )
                    }
                    // Interrupted-session branch: it shows the recorded timer and live metrics
                    // next to the explanation, so the user can judge before resuming or ending.
                    if (paused != null) {
                        StatusPill("Paused", StatusTone.WARNING)

                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(
                                "Session interrupted",
                                style = FitType.h2,
                                color = FitTextPrimary,
                            )
                            Spacer(Modifier.height(FitSpacing.xs))
                            Text(
                                "Tracking stopped unexpectedly. Resume to keep adding to this session, or end it with what was recorded.",
                                style = FitType.body,
                                color = FitTextSecondary,
                            )
                        }

                        // The notice's dismiss action only clears showKeepRunning, which controls
                        // the heart-rate dialog, not this notice.
                        if (paused.closedBySystem) {
                            val dismiss = remember {
                                { -> showKeepRunning = false }
                            }
                            ClosedBySystemNotice(dismiss)
                        }

                        // With auto-pause on, the main figure is moving time and the wall-clock
                        // seconds are passed as a second value; with it off, that value is null.
                        val timerLabel = if (autoPause) "Moving time" else "Elapsed"
                        SessionTimer(
                            timerSec,
                            Modifier,
                            timerLabel,
                            if (autoPause) elapsedSec else null,
                        )
                        SessionMetricGrid(metrics)
                    } else if (!isRunning) {
                        val fix = gpsFix
                        when {
                            // Order matters: missing permission is shown before any fix state, and
                            // a fix counts only when it is non-null and ready.
                            !hasLocationPermission -> {
                                StatusPill("Location off", StatusTone.NEUTRAL)
                            }
                            fix != null && fix.ready -> {
                                StatusPill("GPS Ready", StatusTone.SUCCESS)
                            }
                            else -> {
                                StatusPill("Finding GPS…", StatusTone.NEUTRAL, pulse = true)
                            }
                        }

                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text("Ready to track", style = FitType.h2, color = FitTextPrimary)
                            Spacer(Modifier.height(FitSpacing.xs))
                            Text(
                                "Find a safe and open area to get accurate GPS.",
                                style = FitType.body,
                                color = FitTextSecondary,
                            )
                        }

                        // Zero and empty placeholders for the idle state. These are rebuilt on
                        // each recomposition and have no BPM entry.
                        val setupMetrics = listOf(
                            SessionStat(
                                Units.distance(0.0, units),
                                "Distance",
                                Icons.Outlined.Place,
                                FitAccent,
                            ),
                            SessionStat(Units.pace(null, units), "Current pace", Icons.Outlined.Speed, FitInfo),
                            SessionStat(Units.pace(null, units), "Avg pace", Icons.Outlined.Speed, FitWarning),
                            SessionStat(Units.count(0), "Steps", Icons.AutoMirrored.Outlined.DirectionsWalk, FitSuccess),
                        )
                        SessionMetricGrid(setupMetrics)
                    } else {
                        val timerLabel = if (autoPause) "Moving time" else "Elapsed"
                        SessionTimer(
                            timerSec,
                            Modifier,
                            timerLabel,
                            if (autoPause) elapsedSec else null,
                        )
                        SessionMetricGrid(metrics)
                    }
                }
                if (paused != null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(FitSpacing.m),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The End Session button runs cancelResumePrompt; it is remembered per
                        // view model so the lambda stays stable.
                        val resumeSessionAction = remember(viewModel) {
                            { -> viewModel.cancelResumePrompt() }
                        }
                        SecondaryButton(
                            "End Session", resumeSessionAction,
                            modifier = Modifier.weight(1f),
                        )
                        // Resume goes through the same permission sequence as a fresh start.
                        val resumeAction: () -> Unit = { beginWithPermissions() }
                        PrimaryButton(
                            "Resume", resumeAction,
                            modifier = Modifier.weight(1f),
                            icon = Icons.Filled.PlayArrow,
                        )
                    }
                } else if (!isRunning) {
                    // With location granted but no ready fix, null included, only a snackbar is
                    // shown. With location missing, the permission flow runs no matter what the
                    // fix state is.
                    val startAction: () -> Unit = {
                        if (hasLocationPermission && gpsFix?.ready != true) {
                            scope.launch {
                                snackbarHostState.showSnackbar(
                                    "No current location fix is available. Turn on high-accuracy location and try again.",
                                )
                            }
                        } else {
                            beginWithPermissions()
                        }
                    }
                    PrimaryButton(
                        "Start Session", startAction,
                        icon = Icons.Filled.PlayArrow,
                    )
                } else {
                    // A single button flips between resume and pause, based on the paused state
                    // read in this composition.
                    val pauseAction: () -> Unit = { pauseToggleAction(pausedRunning, viewModel) }
                    // Remembers whether the session was already paused, then asks to end it.
                    fun endSession() {
                        pausedBeforeEnd = pausedRunning
                        if (!pausedRunning) viewModel.pauseSession()
                        ending = true
                    }
                    // Flips the lock; the ON_RESUME observer can overwrite it when a blocked start
                    // continues.
                    val lockAction: () -> Unit = { locked = !locked }
                    SessionControls(
                        pausedRunning,
                        pauseAction,
                        ::endSession,
                        lockAction,
                    )
                }
            }
        }
    }

        // Grant sets the asked-before flag first, so a later denial is treated as repeated by
        // showSettingsAffordance.
        ConfirmDialog(
            show = showLocationRationale,
            title = stringResource(R.string.location_permission_rationale_title),
            message = stringResource(R.string.location_permission_rationale_body),
            confirmLabel = stringResource(R.string.grant),
            onConfirm = {
                showLocationRationale = false
                requestedLocationBefore = true
                locationPermissionLauncher.launch(LocationSetup.preciseRequestPermissions())
            },
            onDismiss = { showLocationRationale = false },
            dismissText = stringResource(R.string.not_now),
        )

        // Shown at most once per run when heart-rate data stops arriving.
        ConfirmDialog(
            show = showKeepRunning,
            title = stringResource(R.string.hr_paused_no_data_title),
            message = stringResource(R.string.hr_paused_no_data_body),
            confirmLabel = stringResource(R.string.open_watch_settings),
            onConfirm = {
                showKeepRunning = false
                openAppPermissionSettings(context)
            },
            onDismiss = { showKeepRunning = false },
            dismissText = stringResource(R.string.not_now),
        )
    }
}

/**
 * Chooses resume or pause from the paused flag passed by the caller; it does not re-read the view
 * model.
 */
private fun pauseToggleAction(pausedRunning: Boolean, viewModel: OutdoorCardioViewModel) {
    if (pausedRunning) viewModel.resumeSession() else viewModel.pauseSession()
}

/**
 * Builds a label such as "Run" or "Walk (Manual)" from the enum name, with walking in the info
 * tone and running in the success tone. A tap selects the other kind. The when has no else branch,
 * so it compiles only while SegmentKind has just these two values.
 */
@Composable
private fun WalkRunPill(
    kind: SegmentKind,
    manual: Boolean,
    onSelect: (SegmentKind) -> Unit,
) {
    StatusPill(
        text = "${kind.name.lowercase().replaceFirstChar { it.uppercase() }}${if (manual) " (Manual)" else ""}",
        tone = if (kind == SegmentKind.WALK) StatusTone.INFO else StatusTone.SUCCESS,
        showDot = true,
        pulse = false,
        modifier = Modifier.clickable {
            onSelect(
                when (kind) {
                    SegmentKind.WALK -> SegmentKind.RUN
                    SegmentKind.RUN -> SegmentKind.WALK
                },
            )
        },
    )
}
