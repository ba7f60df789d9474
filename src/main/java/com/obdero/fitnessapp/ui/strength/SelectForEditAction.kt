package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState
import com.obdero.fitnessapp.workout.Exercise

private class SelectForEditAction(
    private val ex: Exercise,
    private val editingState: MutableState<Exercise?>,
) : () -> Unit {
    override fun invoke() {
        // A non-null value marks this exercise as the one being edited.
        editingState.value = ex
    }
}
