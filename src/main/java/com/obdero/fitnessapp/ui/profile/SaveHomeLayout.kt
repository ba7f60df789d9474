/*
 * Saves a home card layout by passing it on to the settings repository's setHomeLayout.
 */
package com.obdero.fitnessapp.ui.profile

import com.obdero.fitnessapp.data.HomeLayout
import com.obdero.fitnessapp.data.SettingsRepository

internal suspend fun saveHomeLayout(
    repository: SettingsRepository,
    layout: HomeLayout,
) {
    repository.setHomeLayout(layout)
}
