package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.xp.LevelRepository

/** Mark the level intro as seen. */
private suspend fun backfillIntroSeen(levelRepo: LevelRepository?) {
    // A null repository skips the call, so the intro stays unmarked.
    levelRepo?.backfillIntroSeen()
}
