/*
 * Runs the permission chain that gates starting or resuming an outdoor cardio session, and gives
 * small read and write helpers for the Compose state the screen keeps. A start request asks for
 * fine location first, then activity recognition, then background location where required, and
 * last checks BackgroundTracking.ready before calling the view model. Each ask goes through a
 * ManagedActivityResultLauncher, and its result comes back through onLocationPermissionResult,
 * onActivityPermissionResult or onBackgroundLocationResult, which pick up the chain at the next
 * step. Every function in the chain is handed the same MutableState objects, so the flags written
 * at one step are the ones read at the next.
 */
package com.obdero.fitnessapp.ui.cardio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.obdero.fitnessapp.service.BackgroundTracking
import com.obdero.fitnessapp.service.CardioTrackingSnapshot
import com.obdero.fitnessapp.service.SessionRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint

/**
 * Each read and write helper here only gets or sets value on the state passed in. A read made
 * during composition subscribes that composable to later changes, and each write triggers
 * recomposition of its readers.
 */
private fun readSnapshot(snapshot: State<CardioTrackingSnapshot>): CardioTrackingSnapshot = snapshot.value

/**
 * A null value is returned unchanged, so callers must handle it.
 */
private fun readInterrupted(interrupted: State<InterruptedSessionUi?>): InterruptedSessionUi? =
    interrupted.value

private fun readAutoPause(autoPause: State<Boolean>): Boolean = autoPause.value

/**
 * The start flow trusts this stored flag rather than asking the system again, so it changes only
 * through writes such as the one in onLocationPermissionResult.
 */
private fun readHasLocationPermission(hasLocationPermission: MutableState<Boolean>): Boolean =
    hasLocationPermission.value

private fun writeHasLocationPermission(
    hasLocationPermission: MutableState<Boolean>,
    value: Boolean,
) {
    hasLocationPermission.value = value
}

/**
 * shouldShowRequestPermissionRationale returns false both before the first request and after a
 * permanent denial. This flag tells those cases apart, so the rationale branch in onStartRequested
 * can only be reached after at least one ask.
 */
private fun readRequestedLocationBefore(requestedLocationBefore: MutableState<Boolean>): Boolean =
    requestedLocationBefore.value

private fun writeRequestedLocationBefore(
    requestedLocationBefore: MutableState<Boolean>,
    value: Boolean,
) {
    requestedLocationBefore.value = value
}

/**
 * Starts false. It is made with plain mutableStateOf and not remember, so the composable must hold
 * it in remember for it to outlive a recomposition.
 */
fun newLocationFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun readShowLocationRationale(showLocationRationale: MutableState<Boolean>): Boolean =
    showLocationRationale.value

private fun writeShowLocationRationale(
    showLocationRationale: MutableState<Boolean>,
    value: Boolean,
) {
    showLocationRationale.value = value
}

/**
 * Set to true only by onLocationPermissionResult, after a denial that the rationale check treats
 * as permanent.
 */
private fun readShowLocationSettingsPrompt(showLocationSettingsPrompt: MutableState<Boolean>): Boolean =
    showLocationSettingsPrompt.value

private fun writeShowLocationSettingsPrompt(
    showLocationSettingsPrompt: MutableState<Boolean>,
    value: Boolean,
) {
    showLocationSettingsPrompt.value = value
}

/**
 * Nullable, and null is stored and returned as is.
 */
private fun readInitialCenter(initialCenter: MutableState<GeoPoint?>): GeoPoint? =
    initialCenter.value

private fun writeInitialCenter(
    initialCenter: MutableState<GeoPoint?>,
    value: GeoPoint?,
) {
    initialCenter.value = value
}

/**
 * This flag lets onActivityPermissionRequested skip the activity-recognition prompt on later
 * starts once a grant has been recorded.
 */
private fun readHasActivityPermission(hasActivityPermission: MutableState<Boolean>): Boolean =
    hasActivityPermission.value

private fun writeHasActivityPermission(
    hasActivityPermission: MutableState<Boolean>,
    value: Boolean,
) {
    hasActivityPermission.value = value
}

/**
 * Starts false and needs remember in the same way as newLocationFlagState.
 */
fun newActivityFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun readRequestedActivityBefore(requestedActivityBefore: MutableState<Boolean>): Boolean =
    requestedActivityBefore.value

private fun writeRequestedActivityBefore(
    requestedActivityBefore: MutableState<Boolean>,
    value: Boolean,
) {
    requestedActivityBefore.value = value
}

/**
 * Set to true by onActivityPermissionRequested when the permission was asked for before and the
 * system still says to show a rationale.
 */
private fun readShowActivityRationale(showActivityRationale: MutableState<Boolean>): Boolean =
    showActivityRationale.value

private fun writeShowActivityRationale(
    showActivityRationale: MutableState<Boolean>,
    value: Boolean,
) {
    showActivityRationale.value = value
}

private fun readShowActivitySettingsPrompt(showActivitySettingsPrompt: MutableState<Boolean>): Boolean =
    showActivitySettingsPrompt.value

private fun writeShowActivitySettingsPrompt(
    showActivitySettingsPrompt: MutableState<Boolean>,
    value: Boolean,
) {
    showActivitySettingsPrompt.value = value
}

/**
 * Background-location gate: the system permission is requested as its own prompt,
 * after the activity-recognition check.
 */
fun newBackgroundFlagState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Limits the background-location prompt to one launch. Once this is true, proceedPastActivityCheck
 * goes straight on, whether or not the grant was given.
 */
private fun readRequestedBackgroundLocationBefore(
    requestedBackgroundLocationBefore: MutableState<Boolean>,
): Boolean = requestedBackgroundLocationBefore.value

private fun writeRequestedBackgroundLocationBefore(
    requestedBackgroundLocationBefore: MutableState<Boolean>,
    value: Boolean,
) {
    requestedBackgroundLocationBefore.value = value
}

/**
 * Set to true by proceedPastBackgroundLocationCheck when BackgroundTracking.ready returns false,
 * in place of starting tracking.
 */
private fun readShowBackgroundTrackingDialog(showBackgroundTrackingDialog: MutableState<Boolean>): Boolean =
    showBackgroundTrackingDialog.value

private fun writeShowBackgroundTrackingDialog(
    showBackgroundTrackingDialog: MutableState<Boolean>,
    value: Boolean,
) {
    showBackgroundTrackingDialog.value = value
}

/**
 * Returns true without a system check whenever requiresBackgroundLocationPermission() is false.
 * Otherwise it compares checkSelfPermission with PERMISSION_GRANTED.
 */
private fun hasBackgroundLocationGranted(context: Context): Boolean =
    !requiresBackgroundLocationPermission() ||
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

/** Resume versus fresh start, read when tracking begins. */
private fun readResumeRequested(resumeRequested: MutableState<Boolean>): Boolean =
    resumeRequested.value

/**
 * The value must be written before the chain begins, because beginTracking reads it only at the
 * end, after as many as three asynchronous permission results.
 */
private fun writeResumeRequested(
    resumeRequested: MutableState<Boolean>,
    value: Boolean,
) {
    resumeRequested.value = value
}

/**
 * The last step of the chain. For example, a value of true calls resumeSession, and false calls
 * startSession.
 */
private fun beginTracking(
    viewModel: OutdoorCardioViewModel,
    resumeRequested: MutableState<Boolean>,
) {
    if (readResumeRequested(resumeRequested)) {
        viewModel.resumeSession()
    } else {
        viewModel.startSession()
    }
}

/**
 * Within this file, this is the only caller of beginTracking, so every path to starting a session
 * passes the BackgroundTracking.ready check here.
 */
private fun proceedPastBackgroundLocationCheck(
    context: Context,
    viewModel: OutdoorCardioViewModel,
    resumeRequested: MutableState<Boolean>,
    showBackgroundTrackingDialog: MutableState<Boolean>,
) {
    if (BackgroundTracking.ready(context)) {
        beginTracking(viewModel, resumeRequested)
    } else {
        writeShowBackgroundTrackingDialog(showBackgroundTrackingDialog, true)
    }
}

/**
 * Result callback for the background-location launcher. The flag that stops a second launch was
 * already set before launching, so this call always moves on to the readiness check.
 */
fun onBackgroundLocationResult(
    context: Context,
    viewModel: OutdoorCardioViewModel,
    resumeRequested: MutableState<Boolean>,
    showBackgroundTrackingDialog: MutableState<Boolean>,
    granted: Boolean,
) {
    // Proceeds whether or not the permission was granted.
    proceedPastBackgroundLocationCheck(
        context = context,
        viewModel = viewModel,
        resumeRequested = resumeRequested,
        showBackgroundTrackingDialog = showBackgroundTrackingDialog,
    )
}

/**
 * Example of a first start where background location is required and not yet granted. The flag is
 * false, so the code sets it and launches the prompt. On the next start, with the flag now true,
 * it skips the prompt and goes to the readiness check.
 */
private fun proceedPastActivityCheck(
    backgroundLocationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    requestedBackgroundLocationBefore: MutableState<Boolean>,
    viewModel: OutdoorCardioViewModel,
    resumeRequested: MutableState<Boolean>,
    showBackgroundTrackingDialog: MutableState<Boolean>,
) {
    if (
        requiresBackgroundLocationPermission() &&
        !hasBackgroundLocationGranted(context) &&
        !readRequestedBackgroundLocationBefore(requestedBackgroundLocationBefore)
    ) {
        // The flag is set before launch so that a second start while the dialog is open, or after
        // a denial, does not prompt again.
        writeRequestedBackgroundLocationBefore(requestedBackgroundLocationBefore, true)
        backgroundLocationPermissionLauncher.launch(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
    } else {
        proceedPastBackgroundLocationCheck(
            context = context,
            viewModel = viewModel,
            resumeRequested = resumeRequested,
            showBackgroundTrackingDialog = showBackgroundTrackingDialog,
        )
    }
}

/**
 * Result callback for the activity-recognition launcher. Both flags are written first, so a later
 * start sees the outcome and knows an ask already happened.
 */
fun onActivityPermissionResult(
    activity: Activity?,
    hasActivityPermission: MutableState<Boolean>,
    requestedActivityBefore: MutableState<Boolean>,
    backgroundLocationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    requestedBackgroundLocationBefore: MutableState<Boolean>,
    viewModel: OutdoorCardioViewModel,
    resumeRequested: MutableState<Boolean>,
    showBackgroundTrackingDialog: MutableState<Boolean>,
    showActivitySettingsPrompt: MutableState<Boolean>,
    isGranted: Boolean,
) {
    writeHasActivityPermission(hasActivityPermission, isGranted)
    writeRequestedActivityBefore(requestedActivityBefore, true)
    // A grant continues the chain at the background-location step. A denial ends this start
    // attempt, and the user must start again.
    if (isGranted) {
        proceedPastActivityCheck(
            backgroundLocationPermissionLauncher = backgroundLocationPermissionLauncher,
            context = context,
            requestedBackgroundLocationBefore = requestedBackgroundLocationBefore,
            viewModel = viewModel,
            resumeRequested = resumeRequested,
            showBackgroundTrackingDialog = showBackgroundTrackingDialog,
        )
    } else {
        // Permanently denied shows no system prompt — offer the Settings prompt instead.
        val permanentlyDenied =
            activity != null &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACTIVITY_RECOGNITION,
                )
        if (permanentlyDenied) {
            writeShowActivitySettingsPrompt(showActivitySettingsPrompt, true)
        }
    }
}

/**
 * Asks for activity recognition unless a grant is already stored. A rationale is shown only after
 * an earlier ask. Otherwise the launcher runs, which covers both the first ask and a permanent
 * denial. In the permanent case the result comes back as not granted, and
 * onActivityPermissionResult then offers Settings.
 */
private fun onActivityPermissionRequested(
    activity: Activity?,
    activityPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasActivityPermission: MutableState<Boolean>,
    backgroundLocationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    requestedBackgroundLocationBefore: MutableState<Boolean>,
    viewModel: OutdoorCardioViewModel,
    resumeRequested: MutableState<Boolean>,
    showBackgroundTrackingDialog: MutableState<Boolean>,
    requestedActivityBefore: MutableState<Boolean>,
    showActivityRationale: MutableState<Boolean>,
) {
    if (readHasActivityPermission(hasActivityPermission)) {
        proceedPastActivityCheck(
            backgroundLocationPermissionLauncher = backgroundLocationPermissionLauncher,
            context = context,
            requestedBackgroundLocationBefore = requestedBackgroundLocationBefore,
            viewModel = viewModel,
            resumeRequested = resumeRequested,
            showBackgroundTrackingDialog = showBackgroundTrackingDialog,
        )
        return
    }
    // When activity is null, the rationale check cannot run, so the code falls through to
    // launching the request.
    if (
        activity != null &&
        readRequestedActivityBefore(requestedActivityBefore) &&
        ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.ACTIVITY_RECOGNITION,
        )
    ) {
        writeShowActivityRationale(showActivityRationale, true)
    } else {
        activityPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
    }
}

/**
 * Result callback for the fine-location launcher. It mirrors onActivityPermissionResult, but
 * passes control on to the activity-recognition step rather than the background step.
 */
fun onLocationPermissionResult(
    activity: Activity?,
    hasLocationPermission: MutableState<Boolean>,
    requestedLocationBefore: MutableState<Boolean>,
    activityPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasActivityPermission: MutableState<Boolean>,
    backgroundLocationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    requestedBackgroundLocationBefore: MutableState<Boolean>,
    viewModel: OutdoorCardioViewModel,
    resumeRequested: MutableState<Boolean>,
    showBackgroundTrackingDialog: MutableState<Boolean>,
    requestedActivityBefore: MutableState<Boolean>,
    showActivityRationale: MutableState<Boolean>,
    showLocationSettingsPrompt: MutableState<Boolean>,
    isGranted: Boolean,
) {
    // These writes come before the branch, so a denial is also recorded as an ask and the next
    // start can take the rationale path.
    writeHasLocationPermission(hasLocationPermission, isGranted)
    writeRequestedLocationBefore(requestedLocationBefore, true)
    if (isGranted) {
        // Then ask for activity recognition, second.
        onActivityPermissionRequested(
            activity = activity,
            activityPermissionLauncher = activityPermissionLauncher,
            hasActivityPermission = hasActivityPermission,
            backgroundLocationPermissionLauncher = backgroundLocationPermissionLauncher,
            context = context,
            requestedBackgroundLocationBefore = requestedBackgroundLocationBefore,
            viewModel = viewModel,
            resumeRequested = resumeRequested,
            showBackgroundTrackingDialog = showBackgroundTrackingDialog,
            requestedActivityBefore = requestedActivityBefore,
            showActivityRationale = showActivityRationale,
        )
    } else {
        // Permanently denied shows no system prompt — offer the Settings prompt instead.
        val permanentlyDenied =
            activity != null &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                )
        if (permanentlyDenied) {
            writeShowLocationSettingsPrompt(showLocationSettingsPrompt, true)
        }
    }
}
/**
 * Start flow: the fine-location gate first, then activity recognition — never both
 * prompts at once.
 */
private fun onStartRequested(
    activity: Activity?,
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasLocationPermission: MutableState<Boolean>,
    requestedLocationBefore: MutableState<Boolean>,
    showLocationRationale: MutableState<Boolean>,
    activityPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    hasActivityPermission: MutableState<Boolean>,
    backgroundLocationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    context: Context,
    requestedBackgroundLocationBefore: MutableState<Boolean>,
    viewModel: OutdoorCardioViewModel,
    resumeRequested: MutableState<Boolean>,
    showBackgroundTrackingDialog: MutableState<Boolean>,
    requestedActivityBefore: MutableState<Boolean>,
    showActivityRationale: MutableState<Boolean>,
) {
    // Example: on the first start, both flags are false, so the code launches the fine-location
    // request and returns. After a plain denial, requestedLocationBefore is true and the rationale
    // check returns true, so the next start shows the rationale dialog and no system prompt.
    if (!readHasLocationPermission(hasLocationPermission)) {
        when {
            activity != null &&
                readRequestedLocationBefore(requestedLocationBefore) &&
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) -> writeShowLocationRationale(showLocationRationale, true)
            // First ask, or permanent denial (which shows no system dialog).
            else -> locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // The return stops the activity-recognition prompt from opening over the location dialog.
        // The chain carries on from onLocationPermissionResult.
        return
    }
    // Reached only when a location grant is already stored, so the chain goes straight to the
    // second gate.
    onActivityPermissionRequested(
        activity = activity,
        activityPermissionLauncher = activityPermissionLauncher,
        hasActivityPermission = hasActivityPermission,
        backgroundLocationPermissionLauncher = backgroundLocationPermissionLauncher,
        context = context,
        requestedBackgroundLocationBefore = requestedBackgroundLocationBefore,
        viewModel = viewModel,
        resumeRequested = resumeRequested,
        showBackgroundTrackingDialog = showBackgroundTrackingDialog,
        requestedActivityBefore = requestedActivityBefore,
        showActivityRationale = showActivityRationale,
    )
}

/**
 * Nullable and returned unchanged, so callers must handle the null case.
 */
private fun readGpsFix(gpsFix: State<GpsFix?>): GpsFix? = gpsFix.value

/**
 * Starts false and needs remember in the same way as the other flag factories.
 */
fun newLockedState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Returns whatever was last written through writeLocked.
 */
private fun readLocked(locked: MutableState<Boolean>): Boolean = locked.value

private fun writeLocked(
    locked: MutableState<Boolean>,
    value: Boolean,
) {
    locked.value = value
}

private fun readShowSettings(showSettings: MutableState<Boolean>): Boolean = showSettings.value

private fun writeShowSettings(
    showSettings: MutableState<Boolean>,
    value: Boolean,
) {
    showSettings.value = value
}

private fun readShowKeepRunning(showKeepRunning: MutableState<Boolean>): Boolean =
    showKeepRunning.value

private fun writeShowKeepRunning(
    showKeepRunning: MutableState<Boolean>,
    value: Boolean,
) {
    showKeepRunning.value = value
}

/**
 * Holds a nullable SessionRules.Verdict, and null is passed through as is.
 */
private fun readEnding(ending: MutableState<SessionRules.Verdict?>): SessionRules.Verdict? =
    ending.value

private fun readPausedBeforeEnd(pausedBeforeEnd: MutableState<Boolean>): Boolean =
    pausedBeforeEnd.value

/**
 * Takes a read-only State, unlike the MutableState helpers, so code in this file can read this
 * flag but never set it.
 */
private fun readEndPending(endPending: State<Boolean>): Boolean = endPending.value
