package com.obdero.fitnessapp.ui.navigation

import androidx.navigation.NavHostController

/**
 * Opens the strength workout screen, carrying an optional template id.
 */
private fun navigateToStrengthWorkout(navController: NavHostController, templateId: Long?) {
    // popUpTo must name the route pattern as declared, placeholders included, not the filled-in
    // route.
    navController.navigate(Routes.strengthWorkout(templateId)) {
        // Drop the new-session screen from the back stack.
        popUpTo("new_session?type={type}&templateId={templateId}") {
            inclusive = true
        }
    }
}
