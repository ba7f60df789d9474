/*
 * Passes a theme mode on to the settings repository's setThemeMode, from a suspend function.
 */
package com.obdero.fitnessapp.ui.profile

import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.ThemeMode

internal suspend fun saveThemeMode(
    repository: SettingsRepository,
    mode: ThemeMode,
) {
    repository.setThemeMode(mode)
}
