package com.obdero.fitnessapp.ui.navigation

import androidx.navigation.NavHostController

/**
 * Binds [openSession] to [navController] as a `(sessionName, sessionId) -> Unit`
 * callback.
 */
private fun sessionOpener(navController: NavHostController): (String, Long) -> Unit =
    { sessionName, sessionId -> openSession(navController, sessionName, sessionId) }
