package com.obdero.fitnessapp.ui.locker

import com.obdero.fitnessapp.xp.LevelRepository

/**
 * Passes the title unchanged, with no blank or duplicate check made here.
 */
internal suspend fun chooseSelectedTitle(
    repository: LevelRepository?,
    title: String,
) {
    // Skipped when there is no repository.
    repository?.chooseTitle(title)
}
