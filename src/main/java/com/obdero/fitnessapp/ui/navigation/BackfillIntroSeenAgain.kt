package com.obdero.fitnessapp.ui.navigation

import com.obdero.fitnessapp.xp.LevelRepository

/** Level-intro sheet dismissed: mark it seen. */
private suspend fun backfillIntroSeen(levelRepo: LevelRepository?) {
    // When the repository is null nothing is marked; the call is silently skipped.
    levelRepo?.backfillIntroSeen()
}
