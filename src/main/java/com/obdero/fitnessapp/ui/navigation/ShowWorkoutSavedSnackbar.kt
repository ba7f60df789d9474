package com.obdero.fitnessapp.ui.navigation

import androidx.compose.material3.SnackbarHostState
import com.obdero.fitnessapp.ui.design.ActivityNames

/**
 * Confirms that a workout was saved.
 */
private suspend fun showWorkoutSavedSnackbar(state: SnackbarHostState) {
    // The noun comes from ActivityNames.of rather than a fixed word.
    state.showSnackbar("${ActivityNames.of("workout")} saved")
}
