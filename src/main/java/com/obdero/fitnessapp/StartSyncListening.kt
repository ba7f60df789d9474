/*
 * Looks up the application's signed-in session afresh on every call and tells that session's sync
 * object to start listening.
 */
package com.obdero.fitnessapp

// Starts sync listening for the signed-in account when the app comes to the foreground.
internal class StartSyncListening(private val application: FitnessApplication) {
    suspend operator fun invoke() {
        val session = application.signedInSession()
        // When nobody is signed in, this does nothing and returns normally.
        session?.sync?.startListening()
    }
}
