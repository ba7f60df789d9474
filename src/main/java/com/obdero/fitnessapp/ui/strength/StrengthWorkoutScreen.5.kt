package com.obdero.fitnessapp.ui.strength

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.IconTile
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.FitSurface
import com.obdero.fitnessapp.ui.theme.FitTextPrimary
import com.obdero.fitnessapp.ui.theme.FitTextSecondary
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.workout.DraftExercise
import com.obdero.fitnessapp.workout.DraftSetRow
import com.obdero.fitnessapp.workout.TimeEntry
import com.obdero.fitnessapp.workout.Tracking

private val SET_COLUMN = 36.dp
private val DELETE_COLUMN = 32.dp

@Composable
private fun ColumnScope.ExerciseCardBody(
    exercise: DraftExercise,
    weightUnit: String,
    onAddSet: () -> Unit,
    onDeleteSet: (DraftSetRow) -> Unit,
    onWeight: (DraftSetRow, String) -> Unit,
    onReps: (DraftSetRow, String) -> Unit,
    onTime: (DraftSetRow, String) -> Unit,
    onSwap: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onMove: (Int) -> Unit,
    onAddedWeight: (Double) -> Unit,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    menuOpen: MutableState<Boolean>,
) {
    // Header: exercise icon tile + exercise name/caption + overflow button.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Falls back to a generic icon when the muscle or its filter is null. The tint still
        // receives the nullable filter.
        IconTile(
            icon = exercise.muscle?.filter?.let(::muscleIcon) ?: Icons.Outlined.FitnessCenter,
            tint = muscleTint(exercise.muscle?.filter),
        )
        Spacer(Modifier.width(FitSpacing.m))
        Column(Modifier.weight(1f)) {
            Text(exercise.name, style = FitType.h3, color = FitTextPrimary)
            exercise.caption?.let { Text(it, style = FitType.caption, color = FitTextSecondary) }
        }
        // The Box anchors the dropdown to the overflow button.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { menuOpen.value = true }) {
                Icon(
                    imageVector = Icons.Outlined.MoreHoriz,
                    contentDescription = "${exercise.name} options",
                    tint = FitTextSecondary,
                )
            }
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
                containerColor = FitSurface,
            ) {
                // Every menu item closes the menu before running its action. The open flag belongs
                // to the caller.
                DropdownMenuItem(
                    text = { Text("Swap exercise") },
                    onClick = { menuOpen.value = false; onSwap() },
                )
                if (exercise.tracking == Tracking.TIME) {
                    // Opens with the current added weight, or 0.0 when none is set. The label
                    // switches between adding and changing based on the same null check.
                    DropdownMenuItem(
                        text = {
                            Text(
                                if (exercise.addedWeightKg == null) "+ Add weight"
                                else "Change weight",
                            )
                        },
                        onClick = {
                            menuOpen.value = false
                            onAddedWeight(exercise.addedWeightKg ?: 0.0)
                        },
                    )
                    // Removal sends 0.0 through the same callback used for choosing a weight. This
                    // item appears only when a weight is already set.
                    if (exercise.addedWeightKg != null) {
                        DropdownMenuItem(
                            text = { Text("Remove weight") },
                            onClick = { menuOpen.value = false; onAddedWeight(0.0) },
                        )
                    }
                }
                DropdownMenuItem(
                    text = { Text("Edit muscle group") },
                    onClick = { menuOpen.value = false; onEdit() },
                )
                // The move items pass a relative offset of -1 or +1 and are hidden when the caller
                // reports that move is not possible.
                if (canMoveUp) {
                    DropdownMenuItem(
                        text = { Text("Move up") },
                        onClick = { menuOpen.value = false; onMove(-1) },
                    )
                }
                if (canMoveDown) {
                    DropdownMenuItem(
                        text = { Text("Move down") },
                        onClick = { menuOpen.value = false; onMove(1) },
                    )
                }
                DropdownMenuItem(
                    text = { Text("Delete") },
                    onClick = { menuOpen.value = false; onDelete() },
                )
            }
        }
    }

    Spacer(Modifier.height(FitSpacing.m))

    // --- Column headers ---
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The set column uses the same fixed width as the set number text in each row, so both
        // grids start their weighted columns at the same x.
        HeaderCell("Set", Modifier.width(SET_COLUMN))
        if (exercise.showsWeight) {
            // WEIGHT_REPS shows a plain weight column. Any other tracking that shows weight labels
            // it as added weight with a leading "+".
            HeaderCell(
                if (exercise.tracking == Tracking.WEIGHT_REPS) "Weight ($weightUnit)"
                else "+ Weight ($weightUnit)",
                Modifier.weight(1f),
            )
            // The gap after the weight column is repeated in each set row; reps and time get no
            // trailing gap, so the two rows must change together.
            Spacer(Modifier.width(FitSpacing.s))
        }
        if (exercise.showsReps) HeaderCell("Reps", Modifier.weight(1f))
        if (exercise.showsTime) HeaderCell("Time (m:ss)", Modifier.weight(1f))
        // This spacer matches the delete button's width in each set row, so the header cells stay
        // aligned with the input columns below.
        Spacer(Modifier.width(DELETE_COLUMN))
    }
    // Set numbers come from list position, so the rows renumber after a deletion. The delete and
    // edit callbacks receive the row object, not the index.
    exercise.sets.forEachIndexed { index, row ->
        Spacer(Modifier.height(FitSpacing.s))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = (index + 1).toString(),
                style = FitType.body,
                color = FitTextSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(SET_COLUMN),
            )
            if (exercise.showsWeight) {
                NumberCell(
                    value = row.weight,
                    onValueChange = { onWeight(row, it) },
                    decimal = true,
                    isError = exercise.weightError(row),
                    contentDescription = "Set ${index + 1} weight in $weightUnit",
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(FitSpacing.s))
            }
            if (exercise.showsReps) {
                NumberCell(
                    value = row.reps,
                    onValueChange = { onReps(row, it) },
                    decimal = false,
                    isError = exercise.repsError(row),
                    contentDescription = "Set ${index + 1} reps",
                    modifier = Modifier.weight(1f),
                )
            }
            // The spoken description appends the formatted time only when timeValue returns a
            // value, because the visual transformation changes only what is drawn.
            if (exercise.showsTime) {
                // Typed digits are displayed as m:ss by TimeTransformation.
                NumberCell(
                    value = row.time,
                    onValueChange = { onTime(row, it) },
                    decimal = false,
                    isError = exercise.timeError(row),
                    contentDescription = "Set ${index + 1} time" +
                        exercise.timeValue(row)?.let { ", ${TimeEntry.format(it)}" }.orEmpty(),
                    modifier = Modifier.weight(1f),
                    visualTransformation = TimeTransformation,
                )
            }
            IconButton(onClick = { onDeleteSet(row) }, modifier = Modifier.size(DELETE_COLUMN)) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "Remove set ${index + 1}",
                    tint = FitTextSecondary,
                )
            }
        }
    }
    Spacer(Modifier.height(FitSpacing.s))
    TextLink(
        text = "+ Add set",
        onClick = onAddSet,
        modifier = Modifier.padding(vertical = FitSpacing.s),
    )
}
