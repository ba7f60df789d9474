package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.FitnessApplication
import com.obdero.fitnessapp.service.RunningSessions

/**
 * Stops the in-progress running session and saves it.
 */
internal suspend fun stopAndSaveRunningSession(app: FitnessApplication) {
    // Suspends the caller for as long as RunningSessions.stopAndSave runs.
    RunningSessions.stopAndSave(app)
}
