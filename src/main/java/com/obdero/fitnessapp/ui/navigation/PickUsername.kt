package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.FitnessApplication

/**
 * Create or rename the @username; returns whatever [UserSession.pickNewUsername] returns.
 */
internal suspend fun pickUsername(app: FitnessApplication, name: String): String? =
    app.session.pickNewUsername(name)
