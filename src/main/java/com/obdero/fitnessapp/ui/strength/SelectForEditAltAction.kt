package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState
import com.obdero.fitnessapp.workout.Exercise

private class SelectForEditAltAction(
    private val ex: Exercise,
    private val editingState: MutableState<Exercise?>,
) : () -> Unit {
    override fun invoke() {
        // Assigning this exercise makes it the current edit target.
        editingState.value = ex
    }
}
