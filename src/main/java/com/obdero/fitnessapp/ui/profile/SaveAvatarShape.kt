/*
 * Passes an avatar shape on to the settings repository's setAvatarShape, from a suspend function.
 */
package com.obdero.fitnessapp.ui.profile

import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.levels.AvatarShape

internal suspend fun saveAvatarShape(repository: SettingsRepository, shape: AvatarShape) {
    repository.setAvatarShape(shape)
}
