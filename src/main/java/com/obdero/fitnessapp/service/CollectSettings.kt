package com.obdero.fitnessapp.service

import com.obdero.fitnessapp.FitnessApplication

/**
 * Suspends while the settings flow is collected, so call it from its own coroutine.
 */
internal suspend fun CardioTrackingService.collectSettings(app: FitnessApplication) {
    app.settingsRepository.settings.collect(SettingsCollector(this))
}
