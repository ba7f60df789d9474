package com.obdero.fitnessapp.ui.strength

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.theme.FitType
import com.obdero.fitnessapp.ui.theme.fitTextMuted
import com.obdero.fitnessapp.ui.theme.fitTextSecondary
import com.obdero.fitnessapp.workout.DraftExercise
import com.obdero.fitnessapp.workout.DraftSetRow
import com.obdero.fitnessapp.workout.Tracking

private fun openMenu(menu: MutableState<Boolean>) = setMenuExpanded(menu, true)
private fun closeMenu(menu: MutableState<Boolean>) = setMenuExpanded(menu, false)

@Composable
private fun MoreVertIcon(exercise: DraftExercise) =
    Icon(
        Icons.Filled.MoreVert,
        contentDescription = "${exercise.name} options",
        tint = fitTextSecondary,
    )

@Composable
private fun ColumnScope.ExerciseMenuItems(
    exercise: DraftExercise,
    onSwap: () -> Unit,
    onAddedWeight: (Boolean) -> Unit,
    onEdit: (() -> Unit)?,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onMove: (direction: Int) -> Unit,
    onDelete: () -> Unit,
    menu: MutableState<Boolean>,
) {
    // Each item closes the menu before running its action, so the menu is already dismissed if the
    // action swaps, moves or removes this exercise.
    val onSwapClick = remember(onSwap) { { closeMenu(menu); onSwap() } }
    DropdownMenuItem(text = { Text("Swap exercise") }, onClick = onSwapClick)
    // The added-weight toggle is offered only when tracking is not WEIGHT_REPS.
    if (exercise.tracking != Tracking.WEIGHT_REPS) {
        // Keyed on exercise as well, because the click reads exercise.addedWeight; without that
        // key a reused lambda would send a stale toggle value.
        val onAddedClick = remember(onAddedWeight, exercise) { { closeMenu(menu); onAddedWeight(!exercise.addedWeight) } }
        DropdownMenuItem(
            text = { Text(if (exercise.addedWeight) "Stop tracking weight" else "Track added weight") },
            onClick = onAddedClick,
        )
    }
    if (onEdit != null) {
        val onEditClick = remember(onEdit) { { closeMenu(menu); onEdit() } }
        DropdownMenuItem(text = { Text("Edit exercise") }, onClick = onEditClick)
    }
    if (canMoveUp) {
        // Direction is -1 for up and 1 for down; each item appears only when that move is allowed.
        val onMoveUpClick = remember(onMove) { { closeMenu(menu); onMove(-1) } }
        DropdownMenuItem(text = { Text("Move up") }, onClick = onMoveUpClick)
    }
    if (canMoveDown) {
        val onMoveDownClick = remember(onMove) { { closeMenu(menu); onMove(1) } }
        DropdownMenuItem(text = { Text("Move down") }, onClick = onMoveDownClick)
    }
    val onDeleteClick = remember(onDelete) { { closeMenu(menu); onDelete() } }
    DropdownMenuItem(text = { Text("Delete exercise") }, onClick = onDeleteClick)
}

/**
 * These builders bind the row, so each field's callback takes only the new text.
 */
private fun weightChanged(onWeight: (DraftSetRow, String) -> Unit, row: DraftSetRow): (String) -> Unit = { onWeight(row, it) }
private fun repsChanged(onReps: (DraftSetRow, String) -> Unit, row: DraftSetRow): (String) -> Unit = { onReps(row, it) }
// Time input keeps at most four characters.
private fun timeChanged(onTime: (DraftSetRow, String) -> Unit, row: DraftSetRow): (String) -> Unit = { onTime(row, it.take(4)) }
private fun deleteSet(onDeleteSet: (DraftSetRow) -> Unit, row: DraftSetRow): () -> Unit = { onDeleteSet(row) }

@Composable
private fun RemoveSetIcon(index: Int) {
    Icon(
        Icons.Filled.Close,
        contentDescription = "Remove set ${index + 1}",
        modifier = Modifier.size(18.dp),
        tint = fitTextMuted,
    )
}

@Composable
private fun HeaderCell(text: String, modifier: Modifier) =
    Text(text, modifier, color = fitTextSecondary, textAlign = TextAlign.Center, style = FitType.caption)
