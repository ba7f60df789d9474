package com.obdero.fitnessapp.ui.navigation

import androidx.navigation.NavHostController

/** Opens a session screen through the given nav controller. */
internal class OpenSessionHandler2(private val navController: NavHostController) : (String, Long) -> Unit {
    /**
     * Does the same as OpenSessionHandler, passing key and value to openSession.
     */
    override fun invoke(key: String, value: Long) = openSession(navController, key, value)
}
