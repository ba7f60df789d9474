package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.FitnessApplication

/**
 * Exposes [FitnessApplication.afterSignIn] as a `suspend (Boolean) -> Unit`
 * function reference.
 */
internal fun afterSignInCallback(app: FitnessApplication): suspend (Boolean) -> Unit = app::afterSignIn
