package com.obdero.fitnessapp.ui.strength

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.obdero.fitnessapp.ui.design.FitCard
import com.obdero.fitnessapp.ui.design.rememberHapticClick
import com.obdero.fitnessapp.ui.theme.FitSpacing
import com.obdero.fitnessapp.ui.theme.fitAccent
import com.obdero.fitnessapp.ui.theme.fitOnAccent
import com.obdero.fitnessapp.ui.theme.fitSurfaceElevated
import com.obdero.fitnessapp.ui.theme.fitTextMuted
import com.obdero.fitnessapp.workout.DraftExercise
import com.obdero.fitnessapp.workout.DraftSetRow

/**
 * Round save button; muted and disabled until the workout has something to save.
 */
@Composable
private fun SaveCheck(enabled: Boolean, onClick: () -> Unit) {
    // The haptic wraps onClick inside clickable, so a disabled button gives no feedback either.
    val haptic = rememberHapticClick()
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (enabled) fitAccent else fitSurfaceElevated)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClickLabel = "Save workout",
                onClick = haptic(onClick),
            )
            .semantics {
                // The disabled label tells screen-reader users why the button does nothing, since
                // the muted colour alone does not.
                contentDescription =
                    if (enabled) "Save workout" else "Save workout, add a set first"
            },
        contentAlignment = Alignment.Center,
    ) {
        // The icon has no description of its own because the Box semantics already announce the
        // button, which avoids a second announcement.
        Icon(
            Icons.Filled.Check,
            contentDescription = null,
            tint = if (enabled) fitOnAccent else fitTextMuted,
        )
    }
}

/**
 * Shows one exercise with its header menu and set rows. The card keeps only the menu's open state,
 * and every edit goes out through the callbacks.
 */
@Composable
private fun ExerciseCard(
    exercise: DraftExercise,
    weightUnit: String,
    canMoveUp: Boolean,
    canMoveDown: Boolean,
    onSwap: () -> Unit,
    onEdit: () -> Unit,
    onAddedWeight: (Boolean) -> Unit,
    onMove: (Int) -> Unit,
    onDelete: () -> Unit,
    onWeight: (DraftSetRow, String) -> Unit,
    onReps: (DraftSetRow, String) -> Unit,
    onTime: (DraftSetRow, String) -> Unit,
    onDeleteSet: (DraftSetRow) -> Unit,
    onAddSet: () -> Unit,
    modifier: androidx.compose.ui.Modifier = Modifier,
) {
    var menu by remember { mutableStateOf(false) }
    FitCard(
        modifier = modifier.fillMaxWidth(),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(FitSpacing.m),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(FitSpacing.xs)) {
            // Kebab overflow anchored to the card corner via a Box overlay, so it floats over
            // the header row rather than reserving its own column.
            Box {
                // End padding keeps the heading text clear of the kebab.
                Column(modifier = Modifier.fillMaxWidth().padding(end = 32.dp)) {
                    Text(
                        text = exercise.exerciseName,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // While findCurrentStatus is non-null, this line replaces the set count.
                    Text(
                        text = if (exercise.findCurrentStatus != null) "Find a Rep current" else "${exercise.sets.size} sets",
                        style = MaterialTheme.typography.bodySmall,
                        color = fitTextMuted,
                    )
                }
                // The menu sits inside the same Box as the IconButton, so it opens anchored at the
                // kebab.
                Box(modifier = Modifier.align(Alignment.CenterEnd)) {
                    IconButton(onClick = { menu = true }) {
                        Icon(Icons.Filled.MoreVert, contentDescription = "${exercise.exerciseName} options")
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(
                            text = { Text("Swap exercise") },
                            onClick = { menu = false; onSwap() },
                        )
                        // The Switch takes no change handler, so a tap anywhere on the item
                        // toggles it. The item sends the opposite of the current loadBearing
                        // value.
                        DropdownMenuItem(
                            text = { Text(if (exercise.loadBearing) "Loaded Exercise" else "Bodyweight Exercise") },
                            trailingIcon = {
                                Switch(
                                    checked = exercise.loadBearing,
                                    onCheckedChange = null,
                                )
                            },
                            onClick = { onAddedWeight(!exercise.loadBearing); menu = false },
                        )
                        DropdownMenuItem(
                            text = { Text("Change target") },
                            onClick = { menu = false; onEdit() },
                        )
                        // Moves pass -1 for up and 1 for down. The caller disables them at the
                        // list ends through canMoveUp and canMoveDown.
                        DropdownMenuItem(
                            text = { Text("Move up") },
                            enabled = canMoveUp,
                            onClick = { menu = false; onMove(-1) },
                        )
                        DropdownMenuItem(
                            text = { Text("Move down") },
                            enabled = canMoveDown,
                            onClick = { menu = false; onMove(1) },
                        )
                        DropdownMenuItem(
                            text = { Text("Delete exercise") },
                            onClick = { menu = false; onDelete() },
                        )
                    }
                }
            }

            // Each row's callbacks capture that row's set object, so edits name the row itself
            // rather than its index.
            exercise.sets.forEach { set ->
                SetInputRow(
                    set = set,
                    weightUnit = weightUnit,
                    canDelete = exercise.sets.size > 1,
                    loadBearing = exercise.loadBearing,
                    onWeight = { onWeight(set, it) },
                    onReps = { onReps(set, it) },
                    onTime = { onTime(set, it) },
                    onDelete = { onDeleteSet(set) },
                )
            }
            TextButton(onClick = onAddSet) {
                // The icon has no description because the "Add set" text already labels the
                // button.
                Icon(Icons.Filled.Add, contentDescription = null)
                Text("Add set")
            }
        }
    }
}
