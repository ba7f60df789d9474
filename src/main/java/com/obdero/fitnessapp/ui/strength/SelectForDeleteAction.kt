package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState
import com.obdero.fitnessapp.workout.Exercise

private class SelectForDeleteAction(
    private val ex: Exercise,
    private val deletingState: MutableState<Exercise?>,
) : () -> Unit {
    override fun invoke() {
        // Stores this exercise as the delete target in the nullable state.
        deletingState.value = ex
    }
}
