package com.obdero.fitnessapp.firstrun

/** What a signed-in user lands on. Chosen by [StartScreens]. */
enum class StartScreen { RESTORE, HOME, INTRO, PROFILE_SETUP }
