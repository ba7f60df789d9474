package com.obdero.fitnessapp.ui.home

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import com.obdero.fitnessapp.hydration.HydrationSafety

/** Clears any current snackbar first so nothing stacks. If a lot was drunk this hour and
 *  the safety note has not been claimed today, shows a Long safety note; otherwise
 *  confirms the add with an Undo action that removes the glass again. */
suspend fun showAddGlassFeedback(
    snackbar: SnackbarHostState,
    viewModel: HomeViewModel,
    context: Context,
    amountMl: Int,
    entryId: Long
) {
    snackbar.currentSnackbarData?.dismiss()
    // && short-circuits, so claimToday runs only when drankALotThisHour is true. Ordinary adds
    // never call it.
    if (viewModel.drankALotThisHour() &&
        HydrationSafety.claimToday(context)
    ) {
        // This branch has no Undo action, so the glass stays logged.
        snackbar.showSnackbar(
            message = "That's a lot in an hour. Your kidneys can only clear about 1 litre an hour; spread it out.",
            duration = SnackbarDuration.Long
        )
    } else {
        val addedMsg = "Added $amountMl ml"
        val result = snackbar.showSnackbar(
            message = addedMsg,
            actionLabel = "Undo",
            withDismissAction = false,
            duration = SnackbarDuration.Short
        )
        // showSnackbar suspends until the snackbar goes. Only an Undo tap gives ActionPerformed. A
        // timeout or dismissal keeps the glass.
        if (result == SnackbarResult.ActionPerformed) {
            viewModel.undoGlass(entryId)
        }
    }
}
