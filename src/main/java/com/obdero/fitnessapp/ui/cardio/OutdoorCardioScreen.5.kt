/*
 * Holds the click handlers and dialog buttons for the outdoor cardio screen's wake lock toggle,
 * settings dialog, location and activity-recognition permission prompts, and keep-running and
 * background-tracking dialogs. The screen owns each MutableState flag and passes it in. Every
 * button or handler here passes false for its flag through the matching setter, so the dialog it
 * belongs to can close. The buttons that act further then launch a permission request, open the
 * app's system settings page, or start tracking through the view model.
 */
package com.obdero.fitnessapp.ui.cardio

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Passes the same enabled value to both the local wake-lock state and the view model, so the
 * on-screen toggle and the view model agree.
 */
private fun wakeLockChanged(
    viewModel: OutdoorCardioViewModel,
    wakeLock: MutableState<Boolean>,
    enabled: Boolean
) {
    setWakeLockState(wakeLock, enabled)
    viewModel.setWakeLock(enabled)
}

@Composable
private fun SettingsButton(showSettings: MutableState<Boolean>) {
    // Save only passes false for the settings flag and hands nothing to the view model.
    TextButton(onClick = { setShowSettings(showSettings, false) }) { Text("Save") }
}

private fun dismissLocationRationale(showLocationRationale: MutableState<Boolean>) {
    setShowLocationRationale(showLocationRationale, false)
}

@Composable
private fun LocationPermissionButton(
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showLocationRationale: MutableState<Boolean>
) {
    // Clears the rationale flag before launching the request; the Boolean grant result goes to the
    // callback the launcher was registered with, not to this button.
    TextButton(
        onClick = {
            setShowLocationRationale(showLocationRationale, false)
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    ) { Text("Allow") }
}

@Composable
private fun DismissLocationRationaleButton(showLocationRationale: MutableState<Boolean>) {
    TextButton(onClick = { setShowLocationRationale(showLocationRationale, false) }) { Text("Cancel") }
}

private fun dismissLocationSettingsPrompt(showLocationSettingsPrompt: MutableState<Boolean>) {
    setShowLocationSettingsPrompt(showLocationSettingsPrompt, false)
}

@Composable
private fun OpenLocationSettingsButton(
    context: Context,
    showLocationSettingsPrompt: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            setShowLocationSettingsPrompt(showLocationSettingsPrompt, false)
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", context.packageName, null)
            }
            context.startActivity(intent)
        }
    ) { Text("Open Settings") }
}

@Composable
private fun DismissLocationSettingsPromptButton(showLocationSettingsPrompt: MutableState<Boolean>) {
    TextButton(onClick = { setShowLocationSettingsPrompt(showLocationSettingsPrompt, false) }) { Text("Not now") }
}

private fun dismissActivityRationale(showActivityRationale: MutableState<Boolean>) {
    setShowActivityRationale(showActivityRationale, false)
}

@Composable
private fun ActivityPermissionButton(
    activityPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showActivityRationale: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            setShowActivityRationale(showActivityRationale, false)
            activityPermissionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION)
        }
    ) { Text("Allow") }
}

@Composable
private fun DismissActivityRationaleButton(showActivityRationale: MutableState<Boolean>) {
    TextButton(onClick = { setShowActivityRationale(showActivityRationale, false) }) { Text("Cancel") }
}

private fun dismissActivitySettingsPrompt(showActivitySettingsPrompt: MutableState<Boolean>) {
    setShowActivitySettingsPrompt(showActivitySettingsPrompt, false)
}

@Composable
private fun OpenActivityAppSettingsButton(
    context: Context,
    showActivitySettingsPrompt: MutableState<Boolean>
) {
    TextButton(
        onClick = {
            setShowActivitySettingsPrompt(showActivitySettingsPrompt, false)
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", context.packageName, null)
            }
            context.startActivity(intent)
        }
    ) { Text("Open Settings") }
}

@Composable
private fun DismissActivitySettingsPromptButton(showActivitySettingsPrompt: MutableState<Boolean>) {
    TextButton(onClick = { setShowActivitySettingsPrompt(showActivitySettingsPrompt, false) }) { Text("Not now") }
}

private fun dismissKeepRunning(showKeepRunning: MutableState<Boolean>) {
    setShowKeepRunning(showKeepRunning, false)
}

private fun dismissBackgroundTrackingDialog(showBackgroundTrackingDialog: MutableState<Boolean>) {
    setShowBackgroundTrackingDialog(showBackgroundTrackingDialog, false)
}

private fun confirmBackgroundTracking(
    showBackgroundTrackingDialog: MutableState<Boolean>,
    viewModel: OutdoorCardioViewModel,
    resumeRequested: MutableState<Boolean>
) {
    // Closes the dialog first, then passes the view model and resumeRequested to beginTracking.
    setShowBackgroundTrackingDialog(showBackgroundTrackingDialog, false)
    beginTracking(viewModel, resumeRequested)
}
