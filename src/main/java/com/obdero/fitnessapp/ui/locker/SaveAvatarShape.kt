/*
 * Forwards the chosen avatar shape to the settings repository; its repository parameter is
 * non-nullable.
 */
package com.obdero.fitnessapp.ui.locker

import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.levels.AvatarShape

internal suspend fun saveAvatarShape(
    repository: SettingsRepository,
    shape: AvatarShape,
) {
    repository.setAvatarShape(shape)
}
