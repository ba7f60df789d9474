/*
 * Suspends the caller until the snackbar showing the message is dismissed.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.material3.SnackbarHostState

internal suspend fun showProfileSnackbarMessage(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message)
}
