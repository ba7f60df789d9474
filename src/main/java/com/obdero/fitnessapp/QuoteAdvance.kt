package com.obdero.fitnessapp

/**
 * Advances Quote of the Day when an app session starts.
 */
internal suspend fun FitnessApplication.advanceQuote() {
    // Exceptions are not caught here, so any failure propagates to the caller.
    quoteRepository.advance()
}
