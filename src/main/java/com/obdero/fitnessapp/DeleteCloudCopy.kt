/*
 * Deletes the cloud copy through the sync object of the session given at construction.
 */
package com.obdero.fitnessapp

// Erases the signed-in account's cloud data.
internal class DeleteCloudCopy(private val session: UserSession) {
    suspend operator fun invoke() {
        // Failures from deleteCloud reach the caller because nothing is caught here.
        session.sync.deleteCloud()
    }
}
