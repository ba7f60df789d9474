/*
 * Lists the coach's speaking styles, each carrying the text its chip shows.
 */
package com.obdero.fitnessapp.coach

/** How the indoor coach speaks; [label] is the chip text. */
enum class CoachStyle(val label: String) {
    OFF("Off"),
    CALM("Calm"),
    ANIME("Anime"),
}
