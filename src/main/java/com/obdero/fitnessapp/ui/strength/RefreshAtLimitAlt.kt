/*
 * Suspending callable that copies the repository's at-limit flag into shared Compose state.
 */
package com.obdero.fitnessapp.ui.strength

import androidx.compose.runtime.MutableState
import com.obdero.fitnessapp.data.ExerciseRepository

private class RefreshAtLimitAlt(
    private val repository: ExerciseRepository,
    private val atLimitState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Composables reading this state recompose when the value changes.
        atLimitState.value = repository.isAtLimit()
    }
}
