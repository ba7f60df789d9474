package com.obdero.fitnessapp.streak

/** One day of history, classified. */
enum class DayStatus {
    COMPLETED,
    SAVED,
    MISSED,
    REST,

}
