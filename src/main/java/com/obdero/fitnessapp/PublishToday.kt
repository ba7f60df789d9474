package com.obdero.fitnessapp

/** Republish today's steps if they changed. */
internal suspend fun UserSession.publishToday() {
    // No change check here; skipping is left to publishTodayIfChanged.
    friendPublisher.publishTodayIfChanged()
}
