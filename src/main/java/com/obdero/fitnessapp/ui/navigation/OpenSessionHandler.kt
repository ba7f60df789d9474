package com.obdero.fitnessapp.ui.navigation

import androidx.navigation.NavHostController

/** Opens a session screen through the given nav controller. */
internal class OpenSessionHandler(private val navController: NavHostController) : (String, Long) -> Unit {
    /**
     * Passes type and id straight to openSession with this controller.
     */
    override fun invoke(type: String, id: Long) = openSession(navController, type, id)
}
