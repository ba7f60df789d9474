package com.obdero.fitnessapp.ui.locker

import com.obdero.fitnessapp.levels.FrameTier
import com.obdero.fitnessapp.xp.LevelRepository

/**
 * Passes the tier through unchecked, and any exception from equipFrame reaches the caller.
 */
internal suspend fun equipSelectedFrame(
    repository: LevelRepository?,
    tier: FrameTier,
) {
    // Skipped when there is no repository.
    repository?.equipFrame(tier)
}
