/*
 * Suspends the caller until the snackbar showing the message is dismissed.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.material3.SnackbarHostState

internal suspend fun showProfileSnackbarAlt(snackbar: SnackbarHostState, message: String) {
    snackbar.showSnackbar(message)
}
