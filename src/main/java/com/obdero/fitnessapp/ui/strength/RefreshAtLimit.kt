package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState
import com.obdero.fitnessapp.data.ExerciseRepository

private class RefreshAtLimit(
    private val repository: ExerciseRepository,
    private val atLimitState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Copies the repository's current limit flag into the observed state.
        atLimitState.value = repository.isAtLimit()
    }
}
