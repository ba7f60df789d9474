/*
 * Builds the indoor cardio session screen from IndoorCardioViewModel state: a timer, goal
 * progress, a metric grid, and either a start button or pause, end and lock controls. The back
 * arrow, system Back, the end button and requests from SessionControlsBus all go through
 * onEndRequested. That function either discards a too-short session or pauses it and stores a
 * verdict in ending, which opens the end dialog. Saving never navigates directly; a LaunchedEffect
 * keyed on lastSavedSessionId calls onSummary. On API 29+ the start button must first pass the
 * ACTIVITY_RECOGNITION flow, which uses a launcher plus a rationale dialog and a Settings dialog.
 */
package com.obdero.fitnessapp.ui.cardio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.DirectionsWalk
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.LocalFireDepartment
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Straighten
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obdero.fitnessapp.coach.CoachLine
import com.obdero.fitnessapp.coach.CoachStyle
import com.obdero.fitnessapp.service.SessionRules
import com.obdero.fitnessapp.session.SessionControls as SessionControlsBus
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.Eyebrow
import com.obdero.fitnessapp.ui.design.FitChip
import com.obdero.fitnessapp.ui.design.FitProgressBar
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.InfoStrip
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.LocalSnackbarHostState
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.StatusPill
import com.obdero.fitnessapp.ui.design.StatusTone
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitInfo
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.ui.theme.fitWarning
import com.obdero.fitnessapp.units.Units
import kotlinx.coroutines.launch

// Goal choices in minutes; 0 means no goal.
private val GOAL_CHOICES = listOf(0, 10, 20, 30, 45, 60)

// ACTIVITY_RECOGNITION is a runtime permission only from Android 10 (API 29).
private fun requiresRuntimePermission(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

// Indoor cardio session: tracks steps, estimated distance, pace and calories while this screen is open.
@Composable
fun IndoorCardioScreen(
    viewModel: IndoorCardioViewModel,
    onBack: () -> Unit,
    onSummary: (Long) -> Unit,
) {
    // The context is used for the permission check and for starting the Settings activity. If it
    // is not an Activity, activity is null, so the rationale and Settings-prompt branches below
    // are skipped and Start falls through to launching the request.
    val context = LocalContext.current
    val activity = context as? Activity
    val units = LocalAppSettings.current.unitSystem
    val strideLength by viewModel.strideLengthMeters.collectAsState()
    val snackbar = LocalSnackbarHostState.current
    val scope = rememberCoroutineScope()

    // Whether ACTIVITY_RECOGNITION is held. The other flags track a prior request and the rationale and Settings dialogs.
    var hasPermission by remember {
        // remember has no keys, so this check runs once when the screen enters composition. After
        // that, hasPermission changes only in the launcher callback. Below API 29 it is always
        // true, so Start calls startSession directly.
        mutableStateOf(
            !requiresRuntimePermission() ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // Saveable, so it survives recreation. The Start handler needs it because the rationale dialog
    // is offered only after at least one request has been made.
    var requestedBefore by rememberSaveable { mutableStateOf(false) }
    // Both dialog flags use plain remember, so an open rationale or Settings dialog closes if the
    // screen is recreated.
    var showRationale by remember { mutableStateOf(false) }
    var showSettingsPrompt by remember { mutableStateOf(false) }
    // Session settings dialog, offered only before a session.
    var showSettings by remember { mutableStateOf(false) }
    // Screen lock overlay, only active mid-session.
    var locked by rememberSaveable { mutableStateOf(false) }
    // Verdict of a pending end request, and whether the session was already paused before it.
    var ending by remember { mutableStateOf<SessionRules.Verdict?>(null) }
    // Records the pause state before onEndRequested pauses the session. Keep going reads it so
    // that a session the user had paused stays paused. For example, paused → End → Keep going
    // leaves it paused, while running → End → Keep going resumes it.
    var pausedBeforeEnd by remember { mutableStateOf(false) }
    val coachStyle by viewModel.coachStyle.collectAsState()
    val goalMinutes by viewModel.goalMinutes.collectAsState()

    // These are read from the view model on each composition. Every branch below that depends on
    // them (status pill, controls, BackHandler, lock) uses these two snapshots.
    val running = viewModel.isRunning
    val paused = viewModel.isPaused
    // Clear the lock whenever no session is running.
    if (!running) locked = false

    // The callback sets requestedBefore whether or not the request was granted. On a grant it
    // starts the session at once, so the user does not have to tap Start again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasPermission = granted
        requestedBefore = true
        if (granted) {
            viewModel.startSession()
        } else {
            // Denied with no rationale to show: treated as permanent, so offer the app's Settings page.
            if (activity != null &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACTIVITY_RECOGNITION,
                )
            ) {
                // Only this flag opens the Settings dialog. A denial where the rationale check
                // still returns true leaves no dialog, and the next Start tap shows the rationale
                // instead.
                showSettingsPrompt = true
            }
        }
    }

    // End requests from outside this screen take the same path as the end button.
    val endPending by SessionControlsBus.endPending.collectAsState()
    // Keyed on both values, so the effect reruns when a request arrives or when running flips. The
    // request is consumed before the check, so it is dropped rather than held. For example, an
    // external end request while no session runs is cleared and does nothing.
    LaunchedEffect(endPending, running) {
        if (endPending) {
            SessionControlsBus.consumeEnd()
            // Ignored while an end dialog is already open.
            if (running && ending == null) {
                // The paused value passed here is the snapshot from the composition that launched
                // this effect.
                onEndRequested(
                    viewModel,
                    scope,
                    paused,
                    snackbar,
                    setPausedBeforeEnd = { pausedBeforeEnd = it },
                    setEnding = { ending = it },
                )
            }
        }
    }

    // Opens the summary once a saved session id is available.
    LaunchedEffect(viewModel.lastSavedSessionId) {
        // let invokes onSummary only for a non-null id. A new id after a later save triggers it
        // again.
        viewModel.lastSavedSessionId?.let(onSummary)
    }

    // Mid-session, Back asks to end the session. Disabled while the end dialog is open or the screen is locked.
    BackHandler(enabled = running && ending == null && !locked) {
        // The end request is handled exactly as the on-screen end button handles it, so a
        // too-short session is discarded here as well.
        onEndRequested(
            viewModel,
            scope,
            paused,
            snackbar,
            setPausedBeforeEnd = { pausedBeforeEnd = it },
            setEnding = { ending = it },
        )
    }

    // Rebuilt on every composition. The same list feeds SessionMetricGrid and EndSessionSummary,
    // so the end dialog shows the same formatted values as the grid. Pace and distance are
    // formatted for the current unit system from LocalAppSettings.
    val metrics = listOf(
        SessionStat(Units.count(viewModel.steps), "Steps", Icons.AutoMirrored.Outlined.DirectionsWalk, fitSuccess),
        SessionStat(
            Units.distance(viewModel.distanceMeters, units),
            "Estimated distance",
            Icons.Outlined.Straighten,
            fitAccent,
            "Based on your stride (${Units.decimal(strideLength, 2)} m)",
        ),
        SessionStat(Units.paceTick(viewModel.avgPaceSecPerMeter, units), Units.paceLabel(units), Icons.Outlined.Speed, fitInfo),
        SessionStat(
            "${Units.calories(viewModel.caloriesBurned)} kcal",
            "Calories",
            Icons.Outlined.LocalFireDepartment,
            fitWarning,
        ),
    )

    // Children draw in order: the scrolling column first, then the coach banner, the lock overlay
    // and the end dialog on top of it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = FitSpacing.screenSide, end = FitSpacing.screenSide, bottom = FitSpacing.xxxl),
            verticalArrangement = Arrangement.spacedBy(FitSpacing.m),
        ) {
            TopBar(
                ActivityNames.title("indoor"),
                navigationIcon = {
                    // While running, the back arrow asks to end the session; otherwise it navigates back.
                    HeaderIconButton(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        "Back",
                        onClick = {
                            if (running) {
                                onEndRequested(
                                    viewModel,
                                    scope,
                                    paused,
                                    snackbar,
                                    setPausedBeforeEnd = { pausedBeforeEnd = it },
                                    setEnding = { ending = it },
                                )
                            } else {
                                onBack()
                            }
                        },
                    )
                },
                actions = {
                    // Goal length and coach style change only before a session starts.
                    if (!running) {
                        HeaderIconButton(
                            Icons.Outlined.Settings,
                            "Session settings",
                            onClick = { showSettings = true },
                        )
                    }
                },
            )

            // Status is shown as a pill, not colour alone.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // !running is tested first, so Paused can only show while a session is running.
                when {
                    !running -> StatusPill("Ready", StatusTone.NEUTRAL)
                    paused -> StatusPill("Paused", StatusTone.WARNING)
                    else -> StatusPill("Tracking…", StatusTone.SUCCESS, pulse = true)
                }
            }

            // Shown independently of the coach style whenever the view model reports no
            // text-to-speech voice.
            if (viewModel.coachVoiceUnavailable) {
                InfoStrip(
                    "No text-to-speech voice on this phone. Coach lines show on screen only.",
                    icon = Icons.Outlined.Info,
                )
            }

            // Timing still works without the sensor. Only steps and distance stay at zero, as the
            // strip says.
            if (!viewModel.sensorAvailable) {
                InfoStrip(
                    "No step counter on this phone. Time is tracked; steps and distance stay at 0.",
                    icon = Icons.Outlined.WarningAmber,
                    tint = fitError,
                )
            }

            SessionTimer(elapsedSec = viewModel.elapsedSec, modifier = Modifier.padding(top = FitSpacing.s))
            // Before a session the picked goal shows; while running, the session's own goal.
            val goalSeconds = if (!running) goalMinutes.takeIf { it > 0 }?.times(60) else viewModel.sessionGoalSec
            // The caption and bar appear only if there is a goal or the coach is on. With no goal
            // and the coach off, the section is skipped entirely.
            if (goalSeconds != null || coachStyle != CoachStyle.OFF) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The caption joins the goal part and the coach part with " · ". For example,
                    // goal null with style CALM gives "No goal · calm coach", with the label
                    // lowercased.
                    Text(
                        text = "${goalSeconds?.let { "Goal ${Units.durationWords(it)}" } ?: "No goal"} · " +
                            (if (coachStyle == CoachStyle.OFF) "coach off" else "${coachStyle.label.lowercase()} coach"),
                        color = fitTextSecondary,
                        style = FitType.caption,
                    )
                    goalSeconds?.let { goal ->
                        Spacer(Modifier.height(FitSpacing.s))
                        // Progress is elapsed over goal. For example, 600 s of a 1200 s goal gives
                        // 0.5. Past the goal the value exceeds 1, and FitProgressBar decides how
                        // that renders.
                        FitProgressBar(
                            progress = viewModel.elapsedSec.toFloat() / goal,
                            color = fitSuccess,
                            modifier = Modifier.fillMaxWidth(0.6f),
                            height = 4.dp,
                        )
                    }
                }
            }
            SessionMetricGrid(metrics)

            if (!running) {
                // This handler has three paths: start at once if permission is held; show the
                // rationale dialog if a request was made before and the system wants a rationale;
                // otherwise launch the system request.
                PrimaryButton(
                    text = "Start Session",
                    icon = Icons.Filled.PlayArrow,
                    onClick = {
                        if (hasPermission) {
                            viewModel.startSession()
                        } else if (activity != null &&
                            requestedBefore &&
                            ActivityCompat.shouldShowRequestPermissionRationale(
                                activity,
                                Manifest.permission.ACTIVITY_RECOGNITION,
                            )
                        ) {
                            showRationale = true
                        } else {
                            permissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
                        }
                    },
                )
                // Shown only before a session, next to the Start button.
                Text(
                    text = "Keep this screen open while you move. Indoor sessions track from this screen.",
                    color = fitTextSecondary,
                    style = FitType.caption,
                )
            } else {
                // The pause toggle reads the same paused snapshot as the status pill. onLock sets
                // locked, which the overlay below clears through onUnlock.
                SessionControls(
                    paused = paused,
                    onPauseToggle = { if (paused) viewModel.resumeSession() else viewModel.pauseSession() },
                    onEnd = {
                        onEndRequested(
                            viewModel,
                            scope,
                            paused,
                            snackbar,
                            setPausedBeforeEnd = { pausedBeforeEnd = it },
                            setEnding = { ending = it },
                        )
                    },
                    onLock = { locked = true },
                )
            }
        }

        // Coach line banner at the top of the screen.
        AnimatedVisibility(
            visible = viewModel.coachBanner != null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(horizontal = FitSpacing.l, vertical = FitSpacing.m),
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut(),
        ) {
            // Held across the exit so the text does not vanish as the card slides out.
            var shown by remember { mutableStateOf<CoachLine?>(null) }
            // shown is updated only while coachBanner is non-null. When the banner becomes null,
            // the last line stays in shown for the exit animation. A new line replaces it in
            // place.
            viewModel.coachBanner?.let { shown = it }
            shown?.let { CoachBanner(it) }
        }

        // The overlay needs both flags. Since locked is cleared above whenever no session runs, it
        // only ever appears mid-session.
        if (locked && running) SessionLockOverlay(onUnlock = { locked = false })

        // End-of-session confirmation; the session is paused while it is open.
        ending?.let { verdict ->
            EndSessionSummary(
                title = "Finish your session?",
                elapsedSec = viewModel.elapsedSec,
                metrics = metrics,
                shortSession = verdict == SessionRules.Verdict.ASK,
                onSave = {
                    ending = null
                    viewModel.saveNow()
                    // Navigation to the summary follows from lastSavedSessionId.
                },
                onKeepGoing = {
                    ending = null
                    if (!pausedBeforeEnd) viewModel.resumeSession()
                },
                onDiscard = {
                    ending = null
                    viewModel.discardNow()
                },
            )
        }
    }

    // Show view-model messages as snackbars.
    LaunchedEffect(viewModel.message) {
        // showSnackbar suspends until the snackbar is dismissed, so messageShown runs afterwards.
        // If message changes first, the effect is cancelled and restarted with the new one.
        viewModel.message?.let {
            snackbar.showSnackbar(it)
            viewModel.messageShown()
        }
    }

    // Goal length and coach style for the indoor session.
    if (showSettings) {
        // The callbacks write straight to the view model. The dialog reads goalMinutes and
        // coachStyle back from its flows, so the selected chips follow each tap without local
        // state.
        IndoorSessionSettingsDialog(
            goalMinutes = goalMinutes,
            coachStyle = coachStyle,
            animeQuotesOn = viewModel.animeQuotesOn,
            onGoalMinutes = viewModel::setGoalMinutes,
            onCoachStyle = viewModel::setCoachStyle,
            onDismiss = { showSettings = false },
        )
    }

    if (showRationale) {
        // Continue launches the same request as Start. Its result goes through the shared launcher
        // callback, which starts the session on a grant.
        ConfirmDialog(
            title = "Step counting needs activity permission",
            message = "TheODU needs the Physical Activity permission to read your step counter. Only your step totals are saved, privately to your account.",
            confirmLabel = "Continue",
            onConfirm = { permissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION) },
            onDismiss = { showRationale = false },
        )
    }

    if (showSettingsPrompt) {
        // The package Uri makes the intent open this app's own details page in system Settings,
        // where the permission can be enabled.
        ConfirmDialog(
            title = "Permission needed",
            message = "Physical Activity permission was denied. Enable it in the app's Settings to count indoor steps.",
            confirmLabel = "Open Settings",
            onConfirm = {
                context.startActivity(
                    Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ),
                )
            },
            onDismiss = { showSettingsPrompt = false },
        )
    }
}

// A too-short session is discarded at once; otherwise the session pauses and the end dialog opens.
private fun onEndRequested(
    viewModel: IndoorCardioViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    paused: Boolean,
    snackbar: SnackbarHostState,
    setPausedBeforeEnd: (Boolean) -> Unit,
    setEnding: (SessionRules.Verdict) -> Unit,
) {
    // stopVerdict decides the path. DISCARD drops the session with no dialog and a snackbar. Any
    // other verdict opens the end dialog, and ASK additionally marks it as a short session.
    when (val verdict = viewModel.stopVerdict()) {
        SessionRules.Verdict.DISCARD -> {
            viewModel.discardNow()
            // showSnackbar suspends, so it runs in the screen's coroutine scope rather than
            // blocking this plain function.
            scope.launch { snackbar.showSnackbar("Session too short to save") }
        }
        else -> {
            // The order matters: the pause state is recorded before pauseSession runs. Reversing
            // it would always record true, and Keep going would then never resume.
            setPausedBeforeEnd(paused)
            viewModel.pauseSession()
            // A non-null ending is what opens EndSessionSummary. It also disables the BackHandler
            // and makes the external end effect ignore further requests.
            setEnding(verdict)
        }
    }
}

// On-screen copy of a coach line, with its credit when there is one.
@Composable
private fun CoachBanner(line: CoachLine) {
    // Shadow comes before clip so the shadow is not cut off by the rounded shape. Background and
    // border follow the clip so they match the same shape.
    val shape = FitShapes.large
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 8.dp, shape = shape)
            .clip(shape)
            .background(fitSurface)
            .border(1.dp, fitSuccess.copy(alpha = 0.5f), shape)
            .padding(horizontal = 18.dp, vertical = 14.dp)
            // Announce new lines to screen readers.
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalAlignment = Alignment.Start,
    ) {
        // The eyebrow shows the line's title. The larger text below shows its shown text.
        Eyebrow(line.title, color = fitSuccess)
        Spacer(Modifier.height(FitSpacing.xs))
        Text(
            text = line.shown,
            style = MaterialTheme.typography.titleMedium,
            color = fitTextPrimary,
        )
        // The credit row and its spacer appear only when the line has a credit.
        line.credit?.let { source ->
            Spacer(Modifier.height(FitSpacing.xs))
            Text(source, style = MaterialTheme.typography.labelMedium, color = fitTextSecondary)
        }
    }
}

// Goal and coach style settings for indoor sessions.
@Composable
private fun IndoorSessionSettingsDialog(
    goalMinutes: Int,
    coachStyle: CoachStyle,
    animeQuotesOn: Boolean,
    onGoalMinutes: (Int) -> Unit,
    onCoachStyle: (CoachStyle) -> Unit,
    onDismiss: () -> Unit,
) {
    // The dialog has only a Done button, which dismisses it. Goal and style taps take effect
    // immediately through the callbacks, so there is nothing to confirm or cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Session settings") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Goal chips come from GOAL_CHOICES. FlowRow wraps them onto extra lines when they
                // do not fit the dialog width.
                Text("Goal", style = MaterialTheme.typography.labelLarge, color = fitTextSecondary)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
                    verticalArrangement = Arrangement.spacedBy(FitSpacing.s),
                ) {
                    // A chip is selected when its minutes equal goalMinutes. The 0 entry is
                    // labelled "None".
                    GOAL_CHOICES.forEach { minutes ->
                        FitChip(
                            label = if (minutes == 0) "None" else "$minutes min",
                            selected = minutes == goalMinutes,
                            onClick = { onGoalMinutes(minutes) },
                        )
                    }
                }
                Spacer(Modifier.height(FitSpacing.xs))
                // Coach chips are one per CoachStyle entry, laid out in a single Row without
                // wrapping.
                Text("Motivation coach", style = MaterialTheme.typography.labelLarge, color = fitTextSecondary)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(FitSpacing.s),
                    verticalAlignment = Alignment.Top,
                ) {
                    // entries follows the enum's declaration order, so the chips appear in that
                    // order.
                    CoachStyle.entries.forEach { style ->
                        FitChip(label = style.label, selected = style == coachStyle, onClick = { onCoachStyle(style) })
                    }
                }
                Text(
                    text = when (coachStyle) {
                        CoachStyle.OFF -> "Nothing is spoken or shown."
                        CoachStyle.CALM -> "Gentle spoken cues."
                        // The ANIME description depends on animeQuotesOn, which the screen passes
                        // in from the view model.
                        CoachStyle.ANIME -> if (animeQuotesOn) {
                            "Short anime quotes, spoken as \"Character says: …\"."
                        } else {
                            "Dramatic lines to push you on."
                        }
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    color = fitTextPrimary,
                )
                // How and when the coach speaks, shown unless it is off.
                if (coachStyle != CoachStyle.OFF) {
                    // This text describes the coach's timing to the user. The dialog only displays
                    // it and plays no part in scheduling lines.
                    Text(
                        text = "Speaks at the start, every 25% of your goal (every 5 minutes without one), " +
                            "with a minute left and at the finish. Music dips while it talks. " +
                            "On silent, or with media volume at zero, lines only show on screen.",
                        style = MaterialTheme.typography.bodySmall,
                        color = fitTextSecondary,
                    )
                }
            }
        },
        containerColor = fitSurface,
    )
}
