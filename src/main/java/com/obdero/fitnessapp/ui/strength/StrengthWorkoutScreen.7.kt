package com.obdero.fitnessapp.ui.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.profile.localMidnightToUtc
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitBorder
import com.obdero.fitnessapp.ui.theme.fitError
import com.obdero.fitnessapp.ui.theme.fitSurfaceElevated
import com.obdero.fitnessapp.ui.theme.fitTextMuted
import com.obdero.fitnessapp.ui.theme.fitTextPrimary

/**
 * This field has no visible label, so description becomes the screen-reader content description.
 * isError changes only the border colour.
 */
@Composable
private fun NumberCell(
    value: String,
    onValueChange: (String) -> Unit,
    decimal: Boolean,
    isError: Boolean,
    description: String,
    modifier: Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val fieldShape = FitShapes.small
    val borderColor = if (isError) fitError else fitBorder
    // Filtering runs before take(7), so rejected characters don't count toward the limit. For
    // example, "12a,5" becomes "12,5" when decimal is true and "125" when it is false.
    BasicTextField(
        value = value,
        onValueChange = { raw ->
            // Keep digits (plus '.' or ',' when decimals are allowed), at most 7 characters.
            val filtered = raw.filter { it.isDigit() || (decimal && (it == '.' || it == ',')) }.take(7)
            onValueChange(filtered)
        },
        singleLine = true,
        textStyle = FitType.body.copy(color = fitTextPrimary, textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(
            keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Number,
            imeAction = ImeAction.Next,
        ),
        visualTransformation = visualTransformation,
        cursorBrush = SolidColor(fitAccent),
        modifier = modifier
            .heightIn(min = 44.dp)
            .clip(fieldShape)
            .background(fitSurfaceElevated)
            .border(1.dp, borderColor, fieldShape)
            .semantics { this.contentDescription = description },
        decorationBox = { inner ->
            Box(
                modifier = Modifier.padding(
                    horizontal = FitSpacing.s,
                    vertical = FitSpacing.m - 2.dp,
                ),
                contentAlignment = Alignment.Center,
            ) {
                // The dash shows only while the field is empty and disappears with the first kept
                // character.
                if (value.isEmpty()) {
                    Text(text = "–", color = fitTextMuted, style = FitType.body)
                }
                // The text field must be drawn here. The placeholder comes first, so the cursor
                // and typed text sit above it in the same centred Box.
                inner()
            }
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WorkoutDatePicker(
    millis: Long,
    onPicked: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // The Material 3 date picker works in UTC-midnight millis, so the stored value is passed
    // through localMidnightToUtc first. onPicked receives the picker's own millis as they are.
    val state = rememberDatePickerState(initialSelectedDateMillis = localMidnightToUtc(millis))
    // Done always closes the dialog. onPicked fires only when a date is selected, so a null
    // selection leaves the caller's value unchanged.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val picked = state.selectedDateMillis
                    if (picked != null) onPicked(picked)
                    onDismiss()
                },
            ) { Text("Done") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    ) {
        DatePicker(state = state)
    }
}
