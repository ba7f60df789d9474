package com.obdero.fitnessapp

/** Gate for posting a friend notification (respects the user's setting). */
private suspend fun UserSession.friendNotificationsEnabled(): Boolean =
    app.settingsRepository.current().friendNotifications
