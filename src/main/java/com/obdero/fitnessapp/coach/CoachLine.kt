package com.obdero.fitnessapp.coach

/** A coach line: its title, the text to speak, the text to show and an optional credit. */
data class CoachLine(
    val title: String,
    /** In the anime style this prefixes the speaker's name so it's clear who's speaking. */
    val spoken: String,
    val shown: String,
    val credit: String? = null,
)
