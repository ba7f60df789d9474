/*
 * Forwards the picked accent colour to the settings repository's setAccent from a coroutine.
 */
package com.obdero.fitnessapp.ui.locker

import com.obdero.fitnessapp.data.AccentColor
import com.obdero.fitnessapp.data.SettingsRepository

internal suspend fun setAccentColor(
    repository: SettingsRepository,
    color: AccentColor,
) {
    repository.setAccent(color)
}
