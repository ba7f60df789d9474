/*
 * Renders the form for logging a completed cardio session and keeps every field bound to
 * NewSessionViewModel, which holds the input, the validation flags and the save state. Typing
 * writes straight into view model properties. The screen then reads back flags such as
 * durationError, missingMessage and canSave to mark fields and enable the button. A non-null saved
 * value is forwarded through onSaved, and the STRENGTH type is handed off through onStrength
 * instead of being edited here. Unsaved text guards both the close button and system back with a
 * discard dialog. The date and time pickers each rewrite one part of the single dateMillis
 * timestamp and keep the other part.
 */
package com.obdero.fitnessapp.ui.newsession

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.ConfirmDialog
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitChip
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.IconTile
import com.obdero.fitnessapp.ui.design.InfoStrip
import com.obdero.fitnessapp.ui.design.LocalAppSettings
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.design.SectionHeader
import com.obdero.fitnessapp.ui.design.SwitchRow
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.design.screenPadding
import com.obdero.fitnessapp.ui.home.activityIcon
import com.obdero.fitnessapp.ui.home.activityTint
import com.obdero.fitnessapp.ui.profile.localMidnightToUtc
import com.obdero.fitnessapp.ui.profile.utcToLocalMidnight
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.fitSuccess
import com.obdero.fitnessapp.ui.theme.fitSurface
import com.obdero.fitnessapp.ui.theme.fitTextPrimary
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.units.Units
import java.util.Calendar

/**
 * onClose leaves without saving, onSaved receives the finished session, and onStrength switches to
 * the strength flow, which this form never edits itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewSessionScreen(
    viewModel: NewSessionViewModel,
    onClose: () -> Unit,
    onSaved: (SavedSession) -> Unit,
    onStrength: () -> Unit,
) {
    // Pushes the current unit setting into the view model whenever it changes.
    val units = LocalAppSettings.current.unitSystem
    // The assignment runs during composition rather than in an effect, on the first pass and again
    // only when the unit system differs, so it happens in the same pass that renders the distance
    // unit label below; returning units just gives remember a value to hold.
    remember(units) {
        viewModel.unitSystem = units
        units
    }

    // These three flags live only in this composition via remember, so they survive recomposition
    // but start over as false if the screen is recreated.
    var showDate by remember { mutableStateOf(false) }
    var showTime by remember { mutableStateOf(false) }
    var confirmDiscard by remember { mutableStateOf(false) }

    // Keyed on saved, so the effect restarts whenever that value changes; a null value is skipped
    // by the safe call, and only a non-null result reaches onSaved.
    LaunchedEffect(viewModel.saved) { viewModel.saved?.let(onSaved) }
    // The chip handler below never assigns STRENGTH, so this fires only when the type is STRENGTH
    // on entry or reaches it some other way.
    LaunchedEffect(viewModel.type) {
        if (viewModel.type == EntryType.STRENGTH) onStrength()
    }

    // Only the four free-text fields count as input; changing the date, time, type or template
    // switch, or typing a template name, still lets the screen close without asking.
    val dirty = viewModel.duration.isNotBlank() || viewModel.distance.isNotBlank() ||
        viewModel.steps.isNotBlank() || viewModel.notes.isNotBlank()
    // dirty is a remember key so the lambda is rebuilt with the current value; without it the
    // close button would keep the value from first composition and could skip or wrongly show the
    // dialog.
    val requestClose: () -> Unit = remember(dirty, viewModel, onClose) {
        {
            // Once a save has produced a result, closing no longer asks, even though the fields
            // are still filled.
            if (dirty && viewModel.saved == null) confirmDiscard = true else onClose()
        }
    }
    // Back asks before discarding unsaved input.
    BackHandler(enabled = dirty && viewModel.saved == null) { confirmDiscard = true }

    // imePadding shrinks the list by the keyboard height so the lower fields, such as notes, can
    // still scroll into view while typing.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = screenPadding,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            TopBar(
                title = "New Session",
                actions = { HeaderIconButton(Icons.Default.Close, "Close", onClick = requestClose) },
            )
        }

        item {
            SectionHeader("Activity type")
            Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.s), verticalAlignment = Alignment.Top) {
                // One chip is built per EntryType constant, in declaration order.
                EntryType.entries.forEach { option ->
                    FitChip(
                        label = option.label,
                        selected = viewModel.type == option,
                        onClick = remember(option, onStrength, viewModel) {
                            {
                                // Tapping STRENGTH navigates away and leaves viewModel.type
                                // unchanged, so that chip is never shown as selected by this
                                // handler and the form keeps its current cardio type.
                                if (option == EntryType.STRENGTH) {
                                    onStrength()
                                } else {
                                    viewModel.type = option
                                }
                            }
                        },
                    )
                }
            }
        }

        item {
            FitCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Icon and tint are looked up by the type's storageType, not by the EntryType
                    // itself.
                    IconTile(
                        icon = activityIcon(viewModel.type.storageType),
                        tint = activityTint(viewModel.type.storageType),
                        size = 44.dp,
                        filled = true,
                    )
                    Spacer(Modifier.width(14.dp))
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(viewModel.type.label, style = MaterialTheme.typography.titleMedium, color = fitTextPrimary)
                        // The when is exhaustive over EntryType, so adding a constant will not
                        // compile until a subtitle is given here and a placeholder in the notes
                        // field.
                        Text(
                            when (viewModel.type) {
                                EntryType.OUTDOOR -> "Add a completed outdoor cardio session"
                                EntryType.INDOOR -> "Add a completed indoor cardio session"
                                EntryType.STRENGTH -> "Log exercises, sets, reps and weight"
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = fitTextSecondary,
                        )
                    }
                }
            }
        }

        item {
            Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.m), verticalAlignment = Alignment.Top) {
                // The field is display-only: onValueChange drops keystrokes and a tap opens the
                // picker. Date and time both show the error because futureDate is judged on the
                // one combined timestamp.
                FitTextField(
                    label = "Date",
                    value = FitDates.long(viewModel.dateMillis),
                    onValueChange = {},
                    modifier = Modifier.weight(1.3f),
                    onClick = { showDate = true },
                    trailing = Icons.Outlined.CalendarMonth,
                    isError = viewModel.futureDate,
                )
                FitTextField(
                    label = "Start time",
                    value = FitDates.time(viewModel.dateMillis),
                    onValueChange = {},
                    modifier = Modifier.weight(1f),
                    onClick = { showTime = true },
                    trailing = Icons.Outlined.AccessTime,
                    isError = viewModel.futureDate,
                )
            }
        }

        item {
            // Duration is kept as raw text in the hh:mm:ss shape; a text keyboard is used because
            // the colons are needed, and durationError comes from the view model.
            FitTextField(
                label = "Duration",
                value = viewModel.duration,
                onValueChange = { viewModel.duration = it },
                placeholder = "01:43:34",
                supporting = "hh:mm:ss",
                keyboardType = KeyboardType.Text,
                isError = viewModel.durationError,
            )
        }

        item {
            Row(horizontalArrangement = Arrangement.spacedBy(FitSpacing.m), verticalAlignment = Alignment.Top) {
                // The distance text is kept exactly as typed; only the supporting label follows
                // the unit system pushed into the view model at the top.
                FitTextField(
                    label = "Distance",
                    value = viewModel.distance,
                    onValueChange = { viewModel.distance = it },
                    modifier = Modifier.weight(1f),
                    placeholder = "0",
                    supporting = Units.distanceInputUnit(units),
                    keyboardType = KeyboardType.Decimal,
                    isError = viewModel.distanceError,
                )
                FitTextField(
                    label = "Steps",
                    value = viewModel.steps,
                    onValueChange = { viewModel.steps = it },
                    modifier = Modifier.weight(1f),
                    placeholder = "0",
                    supporting = "steps",
                    keyboardType = KeyboardType.Number,
                    isError = viewModel.stepsError,
                )
            }
        }

        item {
            // The placeholder changes with the selected type; notes are free text with no error
            // flag.
            FitTextField(
                label = "Notes",
                value = viewModel.notes,
                onValueChange = { viewModel.notes = it },
                placeholder = when (viewModel.type) {
                    EntryType.OUTDOOR -> "Evening outdoor session"
                    EntryType.INDOOR -> "Treadmill intervals"
                    EntryType.STRENGTH -> "Push day"
                },
                singleLine = false,
            )
        }

        item {
            FitCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(vertical = FitSpacing.xs)) {
                SwitchRow(
                    title = "Save as template",
                    subtitle = "Reuse this entry from the Log tab",
                    checked = viewModel.saveAsTemplate,
                    onCheckedChange = { viewModel.saveAsTemplate = it },
                )
                // The name field appears only while the switch is on; switching off hides it but
                // does not clear templateName in the view model.
                if (viewModel.saveAsTemplate) {
                    FitTextField(
                        label = null,
                        value = viewModel.templateName,
                        onValueChange = { viewModel.templateName = it },
                        modifier = Modifier.padding(start = 14.dp, end = 14.dp, bottom = FitSpacing.m),
                        placeholder = "${viewModel.type.label} - Long walk",
                    )
                }
            }
        }

        item {
            // A null missingMessage means nothing required is missing, and that one check picks
            // the text, the icon and the tint together.
            InfoStrip(
                text = viewModel.missingMessage ?: "All required session details are complete.",
                icon = if (viewModel.missingMessage == null) Icons.Outlined.CheckCircle else Icons.Outlined.Info,
                tint = if (viewModel.missingMessage == null) fitSuccess else fitTextSecondary,
            )
        }

        item {
            PrimaryButton(
                text = "Save session",
                icon = Icons.Default.Check,
                onClick = remember(viewModel) {
                    {
                        // Whatever save() returns is discarded; the trailing Unit makes the lambda
                        // return Unit. The result arrives later through saved and the effect
                        // above, while isSaving drives the button's loading state.
                        viewModel.save()
                        Unit
                    }
                },
                enabled = viewModel.canSave,
                loading = viewModel.isSaving,
            )
        }
    }

    if (showDate) {
        // The picker returns UTC midnight for the chosen day; convert it to local midnight
        // and keep the entry's existing time of day.
        val dateState = rememberDatePickerState(initialSelectedDateMillis = viewModel.dateMillis.localMidnightToUtc())
        // A null selection on confirm leaves dateMillis untouched and just closes the dialog.
        DatePickerDialog(
            onDismissRequest = { showDate = false },
            confirmButton = {
                TextButton(onClick = {
                    dateState.selectedDateMillis?.let { picked ->
                        val local = Calendar.getInstance().apply { timeInMillis = picked.utcToLocalMidnight() }
                        // Only hour and minute are copied, so seconds and milliseconds stay at
                        // zero from local midnight: an entry at 18:42:15 moved to another day
                        // becomes 18:42:00 on that day.
                        val keep = Calendar.getInstance().apply { timeInMillis = viewModel.dateMillis }
                        local.set(Calendar.HOUR_OF_DAY, keep.get(Calendar.HOUR_OF_DAY))
                        local.set(Calendar.MINUTE, keep.get(Calendar.MINUTE))
                        viewModel.dateMillis = local.timeInMillis
                    }
                    showDate = false
                }) { Text("Set date") }
            },
            dismissButton = { TextButton(onClick = { showDate = false }) { Text("Cancel") } },
        ) { DatePicker(state = dateState) }
    }

    if (showTime) {
        // This Calendar is rebuilt from dateMillis on each recomposition while the dialog is open.
        // The picker state keeps its first initial values, and confirming changes only hour and
        // minute, so seconds survive: 18:42:15 set to 07:05 becomes 07:05:15 on the same day.
        val current = Calendar.getInstance().apply { timeInMillis = viewModel.dateMillis }
        val timeState = rememberTimePickerState(
            initialHour = current.get(Calendar.HOUR_OF_DAY),
            initialMinute = current.get(Calendar.MINUTE),
        )
        // Material3 has no dedicated time picker dialog in these imports, so a plain AlertDialog
        // wraps the TimePicker and uses the app's surface color.
        AlertDialog(
            onDismissRequest = { showTime = false },
            confirmButton = {
                TextButton(onClick = {
                    current.set(Calendar.HOUR_OF_DAY, timeState.hour)
                    current.set(Calendar.MINUTE, timeState.minute)
                    viewModel.dateMillis = current.timeInMillis
                    showTime = false
                }) { Text("Set time") }
            },
            dismissButton = { TextButton(onClick = { showTime = false }) { Text("Cancel") } },
            title = { Text("Start time") },
            text = { TimePicker(state = timeState) },
            containerColor = fitSurface,
        )
    }

    // Confirming calls onClose directly, without going through requestClose and without clearing
    // confirmDiscard; dismissing only hides the dialog and keeps the input.
    if (confirmDiscard) {
        ConfirmDialog(
            title = "Discard this entry?",
            message = "What you've entered won't be saved.",
            confirmLabel = "Discard",
            destructive = true,
            onConfirm = onClose,
            onDismiss = { confirmDiscard = false },
        )
    }
}
