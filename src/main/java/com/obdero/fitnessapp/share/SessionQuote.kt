package com.obdero.fitnessapp.share

/**
 * The session card's quote overlay mode: [NONE] = no quote band; [ANIME] = a festive quote;
 * [CUSTOM] = the user's own quote.
 */
enum class SessionQuote { NONE, ANIME, CUSTOM }
