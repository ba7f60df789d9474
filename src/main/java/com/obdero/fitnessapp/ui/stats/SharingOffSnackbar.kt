/*
 * Shows a fixed snackbar telling the user that sharing is off.
 */
package com.obdero.fitnessapp.ui.stats

import androidx.compose.material3.SnackbarHostState

internal class SharingOffSnackbar(
    private val snackbar: SnackbarHostState,
) {
    suspend fun show() {
        // Suspends until the snackbar is dismissed or times out.
        snackbar.showSnackbar(
            message = "Sharing is off — turn on \"Share activity data\" in Profile details",
        )
    }
}
