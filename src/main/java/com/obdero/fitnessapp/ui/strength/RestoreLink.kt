/*
 * Shows a Restore text link that restores the given exercise.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obdero.fitnessapp.ui.design.TextLink
import com.obdero.fitnessapp.workout.Exercise

@Composable
private fun RestoreLink(
    viewModel: MyExercisesViewModel,
    ex: Exercise,
) {
    // Remembered so recompositions reuse one handler until the view model or exercise changes.
    val onRestore = remember(viewModel, ex) { RestoreAction(viewModel, ex) }
    TextLink("Restore", onRestore)
}
