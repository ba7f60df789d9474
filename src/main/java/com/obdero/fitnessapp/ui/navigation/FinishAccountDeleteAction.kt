/*
 * Adapts finishing account deletion to a no-argument suspend function type that returns the
 * application's delete outcome.
 */
package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.FitnessApplication

/** Finish deleting the account. See [FitnessApplication.finishAccountDelete]. */
internal class FinishAccountDeleteAction(private val app: FitnessApplication) : suspend () -> FitnessApplication.DeleteOutcome {
    /**
     * Passes the outcome through unchanged.
     */
    override suspend fun invoke(): FitnessApplication.DeleteOutcome = app.finishAccountDelete()
}
