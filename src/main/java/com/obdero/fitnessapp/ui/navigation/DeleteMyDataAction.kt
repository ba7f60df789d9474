/*
 * Adapts data deletion to a no-argument suspend function type that returns the application's
 * delete outcome.
 */
package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.FitnessApplication

/** Delete the user's data. See [FitnessApplication.deleteMyData]. */
internal class DeleteMyDataAction(private val app: FitnessApplication) : suspend () -> FitnessApplication.DeleteOutcome {
    /**
     * Returns the outcome unchanged.
     */
    override suspend fun invoke(): FitnessApplication.DeleteOutcome = app.deleteMyData()
}
