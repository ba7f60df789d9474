package com.obdero.fitnessapp.ui.cardio

import androidx.compose.material3.SnackbarHostState

/** One message that says what the timer is waiting for. */
private suspend fun showGpsWaitSnackbar(snackbar: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar("Waiting for GPS, distance starts when it's found")
}
