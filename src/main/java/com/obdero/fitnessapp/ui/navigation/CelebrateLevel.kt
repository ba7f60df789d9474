package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.xp.LevelRepository

/** Level-up celebration shown: record it as celebrated in the level repository. */
private suspend fun celebrateLevel(levelRepo: LevelRepository?, level: Int) {
    // With a null repository the call is skipped and nothing is recorded.
    levelRepo?.celebrated(level)
}
