/*
 * Shows an editable form bound directly to ProfileDetailsViewModel: each input reads a view-model
 * field and writes straight back to it. Save is enabled only when the form is both valid and
 * changed. Once the view model reports saved, an effect acknowledges the flag and leaves the
 * screen. The reminder switch is paired with a POST_NOTIFICATIONS permission launcher whose
 * refusal switches reminders back off. The reminder time is edited in a separate dialog that
 * writes back only when OK is pressed.
 */
package com.obdero.fitnessapp.ui.profile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.core.content.ContextCompat
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitChip
import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.SwitchRow
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitBorder
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.units.Units

/** Edit the profile's details and toggles; Save writes them and goes [onBack]. */
@Composable
fun ProfileDetailsScreen(viewModel: ProfileDetailsViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // The launcher is registered here and passed to the switch's handler so that its result
    // arrives while this screen is composed.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // Without the permission the reminder could never show, so the switch goes back off.
        if (!granted) viewModel.remindersEnabled = false
    }
    var pickingTime by remember { mutableStateOf(false) }
    // The effect is keyed on saved, so it reruns only when that flag changes. consumeSaved is
    // called before onBack so the flag is acknowledged before the screen goes away.
    LaunchedEffect(viewModel.saved) {
        if (viewModel.saved) {
            viewModel.consumeSaved()
            onBack()
        }
    }
    val system = viewModel.unitSystem
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(FitSpacing.M),
    ) {
        item { TopBar(title = "Profile details", onBack = onBack) }
        // Until the view model has loaded, only the top bar is emitted, so the fields never show
        // or edit values that have not been loaded yet.
        if (!viewModel.loaded) return@LazyColumn
        item {
            FitTextField(
                value = viewModel.displayName,
                onValueChange = { viewModel.displayName = it },
                label = "Name",
                isError = viewModel.displayName.isBlank(),
            )
        }
        item { HeightInput(viewModel.height, { viewModel.height = it }) }
        item { WeightInput(viewModel.weight, { viewModel.weight = it }) }
        // The placeholder shows heightStride, so an empty field still displays the stride figure
        // that comes from height.
        item {
            FitTextField(
                value = viewModel.stride,
                onValueChange = { viewModel.stride = it },
                label = "Stride length",
                placeholder = viewModel.heightStride,
                suffix = Units.strideUnit(system),
                keyboardType = KeyboardType.Decimal,
                isError = viewModel.strideError,
                supporting = "Leave empty to work it out from your height.",
            )
        }
        item {
            FitTextField(
                value = viewModel.waterGoal,
                onValueChange = { viewModel.waterGoal = it.filter(Char::isDigit).take(4) },
                label = "Daily water goal",
                suffix = "ml",
                keyboardType = KeyboardType.Number,
                isError = viewModel.waterError,
                supporting = viewModel.suggestedWaterMl?.let { "Suggested: $it ml" },
            )
        }
        item { BirthdayField(viewModel.dateOfBirth) { viewModel.dateOfBirth = it } }
        item { SectionHeader("Sex", "Used for your calorie and water estimates.") }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.S)) {
                // Each option pairs a stored key with its label. A chip is selected by comparing
                // keys, and tapping one stores the whole pair. "Prefer not to say" uses the empty
                // key.
                listOf("female" to "Female", "male" to "Male", "" to "Prefer not to say").forEach { option ->
                    FitChip(option.second, viewModel.sex.first == option.first) { viewModel.sex = option }
                }
            }
        }
        // The pregnancy and breastfeeding switches are composed only while the selected key is
        // "female".
        if (viewModel.sex.first == "female") {
            item {
                FitCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = FitSpacing.Xs)) {
                    SwitchRow("Pregnant", "Adds to your water goal", viewModel.pregnant) { viewModel.pregnant = it }
                    HorizontalDivider(color = FitBorder)
                    SwitchRow("Breastfeeding", "Adds to your water goal", viewModel.breastfeeding) { viewModel.breastfeeding = it }
                }
            }
        }
        item { SectionHeader("Reminders and notifications") }
        item {
            FitCard(Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = FitSpacing.Xs)) {
                SwitchRow(
                    title = "Workout reminder",
                    subtitle = "Every day at %02d:%02d".format(viewModel.reminderHour, viewModel.reminderMinute),
                    checked = viewModel.remindersEnabled,
                    onCheckedChange = ReminderToggle(context, notificationLauncher, viewModel),
                )
                // The time can be changed only while the reminder is on.
                if (viewModel.remindersEnabled) {
                    TextButton(onClick = { pickingTime = true }) { Text("Change time", color = FitAccent) }
                }
                HorizontalDivider(color = FitBorder)
                SwitchRow("Step count notification", "Today's steps in the notification shade", viewModel.stepNotification) { viewModel.stepNotification = it }
                HorizontalDivider(color = FitBorder)
                SwitchRow("Simple notifications", "Plain text, no progress pictures", viewModel.simpleNotifications) { viewModel.simpleNotifications = it }
                HorizontalDivider(color = FitBorder)
                SwitchRow("Friend notifications", "Requests and friends' news", viewModel.friendNotifications) { viewModel.friendNotifications = it }
                HorizontalDivider(color = FitBorder)
                SwitchRow("Haptic feedback", "Subtle vibration on taps", viewModel.hapticFeedback) { viewModel.hapticFeedback = it }
                HorizontalDivider(color = FitBorder)
                SwitchRow("Share activity data", "Let friends see your steps", viewModel.shareActivityData) { viewModel.shareActivityData = it }
            }
        }
        item {
            PrimaryButton(
                text = "Save",
                onClick = ProfileDetailsSave(viewModel),
                enabled = viewModel.canSave && viewModel.isDirty,
                loading = viewModel.isSaving,
            )
        }
    }
    // The dialog sits outside the LazyColumn and leaves composition when dismissed, so each
    // opening starts fresh.
    if (pickingTime) ReminderTimeDialog(viewModel) { pickingTime = false }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReminderTimeDialog(viewModel: ProfileDetailsViewModel, onDismiss: () -> Unit) {
    // The picker state is seeded from the saved hour and minute. Because it is remembered only
    // while the dialog is open, reopening the dialog shows the current values rather than an
    // earlier unconfirmed choice.
    val state = rememberTimePickerState(viewModel.reminderHour, viewModel.reminderMinute)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                viewModel.reminderHour = state.hour
                viewModel.reminderMinute = state.minute
                onDismiss()
            }) { Text("OK", color = FitAccent) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", color = FitTextSecondary) } },
        text = { TimePicker(state) },
    )
}

/**
 * The reminder switch: turning it on asks for the notification permission where Android wants it
 * (13 and up); the reminder itself is scheduled when the details are saved.
 */
internal fun setReminders(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    viewModel: ProfileDetailsViewModel,
    enabled: Boolean,
) {
    // The flag is set before the permission check, so the switch moves at once. A later denial is
    // handled by the launcher callback in ProfileDetailsScreen, which sets it back to false.
    viewModel.remindersEnabled = enabled
    // A request is made only when turning reminders on, only on API 33 and up, and only if the
    // permission is not already granted. Below 33, or with the permission already held, no dialog
    // appears.
    if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
