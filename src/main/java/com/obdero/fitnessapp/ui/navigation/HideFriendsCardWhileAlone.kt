/*
 * Calls the session's hideFriendsCardWhileAlone through a suspending operator, so instances can be
 * invoked like functions.
 */
package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.FitnessApplication
import kotlinx.coroutines.CoroutineScope

internal class HideFriendsCardWhileAlone(private val app: FitnessApplication) {

    suspend operator fun invoke(scope: CoroutineScope) {
        app.session.hideFriendsCardWhileAlone()
    }
}
