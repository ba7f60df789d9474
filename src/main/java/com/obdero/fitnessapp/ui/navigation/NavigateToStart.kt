package com.obdero.fitnessapp.ui.navigation

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController

import com.obdero.fitnessapp.FitnessApplication

/**
 * Picks the first route after splash: sign-in when there is no user, else the signed-in start
 * route.
 */
private suspend fun navigateToStart(
    app: FitnessApplication,
    navController: NavHostController,
    pendingWhatsNew: MutableState<Int?>,
) {
    val next = if (app.authRepository.currentUser == null) "sign_in" else signedInStartRoute(app)
    // Decide whether to show "What's new" for this launch, telling it whether the launch
    // lands on the home screen.
    val note = app.whatsNew.onLaunch(next == "home")
    pendingWhatsNew.value = note?.versionCode
    navController.navigate(next) {
        // Splash is removed from the back stack, so Back cannot return to it.
        popUpTo("splash") { inclusive = true }
    }
}
