package com.obdero.fitnessapp.streak

/**
 * How one day renders in the streak grid: [TODAY_DONE], [TODAY_PENDING] and [TODAY_REST]
 * describe today, while [COMPLETED], [SAVED], [MISSED] and [REST] describe a past day
 * wearing a verdict.
 */
enum class StreakCell { COMPLETED, SAVED, MISSED, REST, TODAY_DONE, TODAY_PENDING, TODAY_REST, NONE }
