package com.obdero.fitnessapp

/**
 * Unlock the achievements whose conditions are met, then — only if one really
 * unlocked — sync today's XP.
 */
internal suspend fun UserSession.unlockAndSyncXp(achievementIds: Set<Long>, silently: Boolean) {
    val unlockedSomething = achievementEvaluator.unlockEarned(achievementIds, silently)
    // XP sync is skipped entirely when no achievement newly unlocked.
    if (unlockedSomething) xpAwarder.syncToday()
}
