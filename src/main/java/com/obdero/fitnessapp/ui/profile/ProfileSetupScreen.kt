/*
 * Walks a first-run profile through the SetupStep values one screen at a time.
 * ProfileSetupViewModel owns the current step, the field values, validation and saving. The screen
 * renders the input for the current step and wires the primary button to that step's action. The
 * button is enabled by canContinue and shows a spinner while a save or username check is running.
 * When saved becomes true, onDone is called. BirthdayField, which is shared with the details
 * screen, keeps the chosen day as the date picker's UTC-midnight millis.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.obdero.fitnessapp.ui.design.Eyebrow
import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.design.PrimaryButton
import com.obdero.fitnessapp.ui.theme.FitAccent
import com.obdero.fitnessapp.ui.theme.FitError
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * First-run profile setup: one [SetupStep] at a time (name and @username, height, weight, an
 * optional birthday, the water goal), Next moving on as [ProfileSetupViewModel.canContinue]
 * allows. [onDone] runs once the profile is saved.
 */
@Composable
fun ProfileSetupScreen(viewModel: ProfileSetupViewModel, onDone: () -> Unit) {
    // The effect is keyed on saved, so onDone fires when the flag becomes true. It does not fire
    // again while the flag stays true.
    LaunchedEffect(viewModel.saved) { if (viewModel.saved) onDone() }
    // Back steps back through the setup before it leaves the screen.
    BackHandler(enabled = viewModel.step.ordinal > 0) { viewModel.back() }

    val step = viewModel.step
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = FitSpacing.Xxl, vertical = FitSpacing.Xl),
        verticalArrangement = Arrangement.spacedBy(FitSpacing.L),
    ) {
        Eyebrow("STEP ${viewModel.stepNumber} OF ${viewModel.stepCount}", color = FitAccent)
        Text(step.title, style = FitType.h1, color = FitTextPrimary)
        Text(step.why, style = FitType.body, color = FitTextSecondary)
        when (step) {
            SetupStep.NAME -> {
                FitTextField(
                    value = viewModel.fullName,
                    onValueChange = NameStepFullNameChange(viewModel),
                    label = "Full name",
                )
                FitTextField(
                    value = viewModel.username,
                    onValueChange = NameStepUsernameChange(viewModel),
                    label = "Username",
                    placeholder = "@",
                    isError = viewModel.usernameError != null,
                    supporting = viewModel.usernameError ?: "Friends find you by it.",
                )
            }
            // The keyboard's done action reuses the same next handler as the button, so both paths
            // go through the same step logic.
            SetupStep.HEIGHT -> HeightInput(viewModel.height, HeightStepChange(viewModel), large = true, onDone = HeightStepNext(viewModel))
            SetupStep.WEIGHT -> WeightInput(viewModel.weight, WeightStepChange(viewModel), large = true, onDone = WeightStepNext(viewModel))
            SetupStep.BIRTHDAY -> BirthdayField(viewModel.dateOfBirth, viewModel::onDateOfBirthChange)
            SetupStep.WATER -> FitTextField(
                value = viewModel.waterGoalMl,
                onValueChange = WaterStepGoalChange(viewModel),
                label = "Daily water goal",
                suffix = "ml",
                keyboardType = KeyboardType.Number,
                isError = viewModel.waterError != null,
                supporting = viewModel.waterError ?: viewModel.waterExplanation,
            )
        }
        // Save failures appear just above the button, so the user can retry from the last step.
        viewModel.saveError?.let { Text(it, style = FitType.caption, color = FitError) }
        PrimaryButton(
            text = if (viewModel.isLastStep) "Done" else "Next",
            onClick = when (step) {
                SetupStep.NAME -> NameStepNext(viewModel)
                SetupStep.HEIGHT -> HeightStepNext(viewModel)
                SetupStep.WEIGHT -> WeightStepNext(viewModel)
                SetupStep.BIRTHDAY -> viewModel::next
                SetupStep.WATER -> WaterStepNext(viewModel)
            },
            enabled = viewModel.canContinue,
            loading = viewModel.isSaving || viewModel.checkingUsername,
        )
        // Skip is offered only on the birthday step, the only optional one.
        if (step == SetupStep.BIRTHDAY) {
            TextButton(onClick = viewModel::skipBirthday, modifier = Modifier.fillMaxWidth()) {
                Text("Skip", color = FitTextSecondary)
            }
        }
    }
}

/** The birthday as a tappable field that opens a date picker; the picked day is kept in UTC millis. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BirthdayField(value: Long?, onChange: (Long?) -> Unit) {
    var picking by remember { mutableStateOf(false) }
    // The field cannot be typed into: onValueChange does nothing and onClick opens the picker.
    FitTextField(
        value = value?.let { DateTimeFormatter.ofPattern("MMM d, yyyy").format(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC)) }.orEmpty(),
        onValueChange = {},
        label = "Birthday",
        trailing = Icons.Outlined.CalendarMonth,
        onClick = { picking = true },
    )
    if (picking) {
        // The picker state is remembered only while the picker is open, so each opening starts at
        // the current value. A null value opens the picker with nothing selected.
        val state = rememberDatePickerState(initialSelectedDateMillis = value)
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                TextButton(onClick = { onChange(state.selectedDateMillis); picking = false }) { Text("OK", color = FitAccent) }
            },
            dismissButton = { TextButton(onClick = { picking = false }) { Text("Cancel", color = FitTextSecondary) } },
        ) { DatePicker(state = state) }
    }
}
