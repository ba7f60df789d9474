/*
 * Shows a fixed tips message and suspends until the snackbar is dismissed.
 */
package com.obdero.fitnessapp.ui.profile

import androidx.compose.material3.SnackbarHostState

internal suspend fun showTipsAgainSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("Tips will show again")
}
