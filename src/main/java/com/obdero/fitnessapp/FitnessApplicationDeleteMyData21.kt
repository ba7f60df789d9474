package com.obdero.fitnessapp

// Removes the signed-in account's friends data.
internal class FitnessApplicationDeleteMyData21(private val session: UserSession) {
    suspend operator fun invoke() {
        // With no stored profile, the username is null and still passed through.
        session.friends.deleteEverything(session.userProfileRepository.getProfile()?.username)
    }
}
