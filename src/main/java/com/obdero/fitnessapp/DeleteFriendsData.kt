/*
 * Wipes friends data through the session's friends object, reading the stored profile first so its
 * username can be passed along.
 */
package com.obdero.fitnessapp

// Removes the signed-in account's friends data.
internal class DeleteFriendsData(private val session: UserSession) {
    suspend operator fun invoke() {
        // With no stored profile, the username is null and still passed through.
        session.friends.deleteEverything(session.userProfileRepository.getProfile()?.username)
    }
}
