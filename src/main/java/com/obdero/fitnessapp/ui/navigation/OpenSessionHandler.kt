package com.obdero.fitnessapp.ui.navigation

import androidx.navigation.NavHostController

/** Opens a session screen through the given nav controller. */
internal class OpenSessionHandler(private val navController: NavHostController) : (String, Long) -> Unit {
    /**
     * Passes key and value straight to openSession with this controller.
     */
    override fun invoke(key: String, value: Long) = openSession(navController, key, value)
}
