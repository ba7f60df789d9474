package com.obdero.fitnessapp.firstrun

/** Pure decision of where a signed-in user starts. */
object StartScreens {

    /**
     * Order matters: restore beats everything, and an existing profile skips the intro.
     */
    fun signedIn(needsRestore: Boolean, hasProfile: Boolean, introSeen: Boolean): StartScreen = when {
        needsRestore -> StartScreen.RESTORE
        hasProfile -> StartScreen.HOME
        !introSeen -> StartScreen.INTRO
        else -> StartScreen.PROFILE_SETUP
    }
}
