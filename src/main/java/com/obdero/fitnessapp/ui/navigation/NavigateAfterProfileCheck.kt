package com.obdero.fitnessapp.ui.navigation

import androidx.navigation.NavHostController
import com.obdero.fitnessapp.FitnessApplication

/**
 * Opens the home screen if a user profile exists, otherwise the profile setup
 * screen, and removes the restore route from the back stack.
 */
internal suspend fun navigateAfterProfileCheck(
    app: FitnessApplication,
    navController: NavHostController,
) {
    // Checked once per call; a profile created later needs another call.
    val destination = if (app.userProfileRepository.hasProfile()) "home" else "profile_setup"
    navController.navigate(destination) {
        // Inclusive, so Back cannot return to restore.
        popUpTo("restore") { inclusive = true }
    }
}
