package com.obdero.fitnessapp.ui.share

/** Reads the user's trimmed display name from the profile (null when there is no profile or name). */
private class ProfileNameLoader(private val model: SharePreviewViewModel) {
    /**
     * A blank name trims to an empty string, not to null.
     */
    suspend fun load(): String? =
        model.app.userProfileRepository.getProfile()?.fullName?.trim()
}
