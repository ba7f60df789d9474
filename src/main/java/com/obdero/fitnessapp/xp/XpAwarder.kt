package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.data.AchievementDao
import com.obdero.fitnessapp.data.CardioDao
import com.obdero.fitnessapp.data.DailyGoalDao
import com.obdero.fitnessapp.data.ProgressState
import com.obdero.fitnessapp.data.SyncDao
import com.obdero.fitnessapp.data.WorkoutDao
import com.obdero.fitnessapp.data.XpDao
import com.obdero.fitnessapp.data.XpEvent
import com.obdero.fitnessapp.goal.DailyGoalChecker
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import java.time.LocalDate

/**
 * Grants XP at most once per type and source. A source counts as rewarded under its own type key
 * or under a "BACKFILL" event whose sourceId is "<type name>|<sourceId>". For example, sourceId
 * "42" is matched by the backfill key "<name>|42".
 */
class XpAwarder(
    private val xpDao: XpDao,
    private val goalDao: DailyGoalDao,
    private val cardioDao: CardioDao,
    private val workoutDao: WorkoutDao,
    private val achievementDao: AchievementDao,
    private val syncDao: SyncDao,
    private val activityTotals: ActivityTotalsRepository,
    private val checker: DailyGoalChecker,
) {
    private val mutex = Mutex()

    /** All-time XP total. */
    fun observeTotal(): Flow<Int> = xpDao.observeTotal()

    /** Current XP progress state. */
    fun observeProgress(): Flow<ProgressState?> = xpDao.observeProgress()

    /**
     * Records an XP award for [type]/[sourceId]. Returns true if XP was actually
     * granted (i.e. this source had not been rewarded before).
     */
    private suspend fun award(
        type: XpType,
        sourceId: String,
        amount: Int,
        date: LocalDate = LocalDate.now(),
    ): Boolean {
        // A backfill event keyed as "TYPE|sourceId" may already cover this source.
        if (xpDao.exists("BACKFILL", "${type.name}|$sourceId")) return false
        val inserted = xpDao.insert(
            XpEvent(
                type = type.name,
                sourceId = sourceId,
                amount = amount,
                date = date,
                createdAt = System.currentTimeMillis(),
            ),
        )
        // A -1L row id means no row was added, so a source already recorded reports false instead
        // of counting twice.
        return inserted != -1L
    }

    /** True if [type]/[sourceId] has already been rewarded (under either key). */
    private suspend fun awarded(type: XpType, sourceId: String): Boolean =
        xpDao.exists(type.name, sourceId) || xpDao.exists("BACKFILL", "${type.name}|$sourceId")
}
