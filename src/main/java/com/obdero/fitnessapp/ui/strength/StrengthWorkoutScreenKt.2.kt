package com.obdero.fitnessapp.ui.strength

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.FitTextField
import com.obdero.fitnessapp.ui.design.SwitchRow
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitTextSecondary

/** Optional duration in minutes; editable only while no timed duration was recorded. */
@Composable
private fun LazyItemScope.DurationItem(viewModel: StrengthWorkoutViewModel) {
  Column {
    // Input is stripped to digits and cut to three, so "1h30" becomes "130" and the largest value
    // is 999. The field locks once durationSec is non-null, so a recorded duration can't be
    // changed here.
    FitTextField(
        label = "Duration (optional)",
        value = viewModel.durationMinutes,
        onValueChange = { text ->
          // Digits only, at most three of them.
          viewModel.durationMinutes = text.filter { it.isDigit() }.take(3)
          viewModel.touch()
        },
        placeholder = "45",
        suffix = "min",
        keyboardType = KeyboardType.Number,
        enabled = viewModel.durationSec == null,
    )
    Spacer(Modifier.height(FitSpacing.xs))
    Text(
        "Adds this workout's calories to your day",
        color = fitTextSecondary,
        style = FitType.caption,
    )
  }
}

@Composable
private fun LazyItemScope.NotesItem(viewModel: StrengthWorkoutViewModel) {
  // Notes are stored exactly as typed, multi-line and unfiltered.
  FitTextField(
      label = "Notes",
      value = viewModel.notes,
      onValueChange = {
        viewModel.notes = it
        viewModel.touch()
      },
      placeholder = "How did it go?",
      singleLine = false,
  )
}

@Composable
private fun LazyItemScope.SaveAsTemplateItem(viewModel: StrengthWorkoutViewModel) {
  FitCard(
      modifier = Modifier.fillMaxWidth(),
      contentPadding = PaddingValues(vertical = FitSpacing.xs),
  ) {
    // Neither this toggle nor the template name calls touch(), unlike the duration and notes
    // edits.
    SwitchRow(
        "Save as template",
        "Reuse these exercises from Log Activity",
        viewModel.saveAsTemplate,
        { viewModel.saveAsTemplate = it },
    )
    // Hiding the field doesn't clear templateName, so a name typed earlier stays in the view model
    // and shows again when the switch is turned back on.
    if (viewModel.saveAsTemplate) {
      FitTextField(
          label = "Template name",
          value = viewModel.templateName,
          onValueChange = { viewModel.templateName = it },
          modifier = Modifier.padding(horizontal = FitSpacing.m, vertical = FitSpacing.s),
          placeholder = "Push day",
      )
    }
  }
}

@Composable
private fun LazyItemScope.ReasonItem(reason: String) {
  Text(reason, color = fitTextSecondary, style = FitType.caption)
}
