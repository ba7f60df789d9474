package com.obdero.fitnessapp.ui.navigation

import androidx.compose.material3.SnackbarHostState

/**
 * Confirms that a workout was updated.
 */
private suspend fun showWorkoutUpdatedSnackbar(state: SnackbarHostState) {
    // showSnackbar suspends until the snackbar is dismissed or its action taken.
    state.showSnackbar("Workout updated")
}
