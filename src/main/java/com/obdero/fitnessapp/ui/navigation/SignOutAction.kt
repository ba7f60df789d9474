/*
 * Exposes application sign-out as a no-argument suspend function value.
 */
package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.FitnessApplication

internal class SignOutAction(private val app: FitnessApplication) : suspend () -> Unit {
    /**
     * Suspends until sign-out returns.
     */
    override suspend fun invoke() = app.signOut()
}
