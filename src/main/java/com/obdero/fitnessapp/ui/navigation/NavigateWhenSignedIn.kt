package com.obdero.fitnessapp.ui.navigation

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import com.google.firebase.auth.FirebaseUser
import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.ui.auth.SignInViewModel

/**
 * Navigates to the post-sign-in start route once [currentUser] holds a signed-in
 * user and the [viewModel] is no longer [SignInViewModel.busy]. Pops the back stack
 * up to and including the sign-in route.
 */
internal suspend fun navigateWhenSignedIn(
    viewModel: SignInViewModel,
    navController: NavHostController,
    app: FitnessApplication,
    currentUser: State<FirebaseUser?>,
) {
    // Returns without navigating while signed out or busy; nothing here waits, so callers must
    // invoke this again after either state changes.
    if (currentUser.value == null || viewModel.busy) return
    val route = signedInStartRoute(app)
    navController.navigate(route) {
        // Tear down the entire sign-in screen stack.
        popUpTo("sign_in") { inclusive = true }
    }
}
