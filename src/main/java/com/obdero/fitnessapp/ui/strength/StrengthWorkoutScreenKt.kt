package com.obdero.fitnessapp.ui.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.Event
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.ActivityNames
import com.obdero.fitnessapp.ui.design.FitDates
import com.obdero.fitnessapp.ui.design.HeaderIconButton
import com.obdero.fitnessapp.ui.design.SecondaryButton
import com.obdero.fitnessapp.ui.design.TopBar
import com.obdero.fitnessapp.ui.theme.FitShapes
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.workout.DraftExercise

@Composable
private fun LazyItemScope.topBarItem(
    viewModel: StrengthWorkoutViewModel,
    onClose: () -> Unit,
    confirmDiscard: MutableState<Boolean>,
) {
    // Save is enabled only while viewModel.canSave is true.
    TopBar(
        title = ActivityNames.title("workout"),
        navigationIcon = {
            HeaderIconButton(
                Icons.AutoMirrored.Filled.ArrowBack,
                "Back",
                closeScreenAction(viewModel, onClose, confirmDiscard),
            )
        },
        actions = {
            SaveCheck(
                enabled = viewModel.canSave,
                onClick = saveScreenAction(viewModel),
            )
        },
    )
}

@Composable
private fun LazyItemScope.dateItem(pickDate: MutableState<Boolean>, viewModel: StrengthWorkoutViewModel) {
    // Workout date + time; tapping the row opens the date picker.
    Row(
        modifier = Modifier
            .clip(FitShapes.pill)
            .background(FitSurface)
            .clickable(onClickLabel = "Change date", role = Role.Button) { pickDate.value = true }
            .padding(horizontal = FitSpacing.M, vertical = FitSpacing.S),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description: the icon is decorative, and the row's click label already tells
        // accessibility services what tapping does.
        Icon(
            Icons.Outlined.Event, null, Modifier.size(18.dp), tint = FitTextSecondary,
        )
        Spacer(Modifier.width(FitSpacing.S))
        // Both parts read the same dateMillis, so the day and the time shown always describe one
        // instant.
        Text(
            "${FitDates.relativeDay(viewModel.dateMillis)} · ${FitDates.time(viewModel.dateMillis)}",
            style = FitType.label, color = FitTextPrimary,
        )
    }
}

/**
 * Keys come from the id alone, so an exercise keeps its key while its other fields change; id 7
 * gives "ex_7". The prefix keeps these keys distinct from any other item key that is a bare id.
 */
private fun exerciseKey(e: DraftExercise) = "ex_${e.id}"

@Composable
private fun LazyItemScope.addExerciseItem(addingExercise: MutableState<Boolean>) {
    // Tapping only sets addingExercise; no exercise is created here.
    SecondaryButton(
        text = "Add exercise",
        onClick = { addingExercise.value = true },
        modifier = Modifier.fillMaxWidth(),
        icon = Icons.Filled.Add,
    )
}
