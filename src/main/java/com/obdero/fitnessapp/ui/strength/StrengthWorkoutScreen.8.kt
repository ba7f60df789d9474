package com.obdero.fitnessapp.ui.strength

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import com.obdero.fitnessapp.ui.profile.utcToLocalMidnight
import com.obdero.fitnessapp.ui.theme.FitSurface
import java.util.Calendar

// Applies the picked day while keeping the hour and minute of the current value;
// dismisses when no day is selected
@OptIn(ExperimentalMaterial3Api::class)
private fun workoutDatePickerSelection(
    pickerState: DatePickerState,
    onDismiss: () -> Unit,
    onPicked: (Long) -> Unit,
    epochMillis: Long
) {
    val utc = pickerState.selectedDateMillis ?: return onDismiss()
    val picked = Calendar.getInstance().apply {
        // selectedDateMillis is the chosen day at UTC midnight. It is shifted to local midnight so
        // the local calendar day matches the one picked.
        timeInMillis = utcToLocalMidnight(utc)
    }
    val existing = Calendar.getInstance().apply { timeInMillis = epochMillis }
    picked.set(Calendar.HOUR_OF_DAY, existing.get(Calendar.HOUR_OF_DAY))
    picked.set(Calendar.MINUTE, existing.get(Calendar.MINUTE))
    onPicked(picked.timeInMillis)
}

@Composable
private fun workoutDatePickerDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { FitButtonLabel("Cancel") }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.workoutDatePickerContent(pickerState: DatePickerState) {
    DatePicker(state = pickerState)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkoutTimePicker(
    millis: Long,
    onPicked: (Long) -> Unit,
    onDismiss: () -> Unit
) {
    // This is rebuilt on every recomposition, but the remembered picker state takes its initial
    // hour and minute from it only once.
    val calendar = Calendar.getInstance().apply { timeInMillis = millis }
    // is24Hour only changes the dial; state.hour is still reported as 0–23.
    val state = rememberTimePickerState(
        initialHour = calendar.get(Calendar.HOUR_OF_DAY),
        initialMinute = calendar.get(Calendar.MINUTE),
        is24Hour = false
    )
    // Save writes the picked time into calendar and keeps the date of millis, so picking 7:30 PM
    // sets HOUR_OF_DAY to 19 and MINUTE to 30.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onPicked(
                        calendar.apply {
                            set(Calendar.HOUR_OF_DAY, state.hour)
                            set(Calendar.MINUTE, state.minute)
                        }.timeInMillis
                    )
                }
            ) { FitButtonLabel("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { FitButtonLabel("Cancel") } },
        title = { FitDialogTitle("Workout time") },
        text = { TimePicker(state = state) },
        containerColor = FitSurface
    )
}
