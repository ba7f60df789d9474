/*
 * Syncs today's XP through the given awarder, then collects rewards, then runs the level-up
 * notification step.
 */
package com.obdero.fitnessapp

import com.obdero.fitnessapp.xp.XpAwarder

suspend fun UserSession.syncXpAndNotify(awarder: XpAwarder) {
    awarder.syncToday()
    collectRewards()
    notifyLevelUpIfClosed()
}
