package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.data.XpDao
import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class XpAwarder(
    private val xpDao: XpDao,
) {
    private val mutex = Mutex()

    // ── Streak ──────────────────────────────────────────────────────────────
    // Awards streak-day XP for the given date, only once the progress backfill is done.
    suspend fun onStreakDay(date: LocalDate, length: Int) {
        // The lock spans the progress read and the award, so another call on this awarder can't
        // interleave between check and write.
        mutex.withLock {
            val state = xpDao.progress()
            // A missing progress row counts as backfill not done, so nothing is awarded.
            if (state != null && state.backfillDone) {
                award(XpType.STREAK_DAY, date.toString(), XpRules.streakXp(length), date)
            }
        }
    }

    // ── Query ────────────────────────────────────────────────────────────────
    // XP awarded for a single logged session, or null if none was awarded.
    suspend fun sessionXp(syncId: String): Int? =
        if (awarded(XpType.SESSION, syncId)) xpDao.sessionTotal(syncId) else null
}
