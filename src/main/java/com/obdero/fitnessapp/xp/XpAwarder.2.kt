package com.obdero.fitnessapp.xp

import com.obdero.fitnessapp.achievement.AchievementRarity
import com.obdero.fitnessapp.data.AchievementDao
import com.obdero.fitnessapp.data.DailyGoalDao
import com.obdero.fitnessapp.data.XpDao
import com.obdero.fitnessapp.goal.DailyGoalChecker
import com.obdero.fitnessapp.goal.GoalDateUtils
import com.obdero.fitnessapp.stats.ActivityTotalsRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.time.LocalDate

class XpAwarder(
    private val xpDao: XpDao,
    private val goalDao: DailyGoalDao,
    private val achievementDao: AchievementDao,
    private val activityTotals: ActivityTotalsRepository,
    private val checker: DailyGoalChecker
) {

    // Serializes sync computations.
    private val mutex = Mutex()

    /**
     * Recompute and record every XP amount for "today" that depends on current data.
     * Skips entirely until the historical backfill has completed.
     */
    suspend fun syncToday() {
        mutex.withLock {
            val progress = xpDao.progress()
            // Returning inside withLock leaves syncToday and still releases the mutex.
            if (progress == null || !progress.backfillDone) return // backfill not finished yet

            val today = LocalDate.now()
            // ISO-8601 form, matching the date suffix in sources.
            val dateStr = today.toString()
            val todayStart = GoalDateUtils.startOfDay()

            // 1) Step goal.
            val threshold = checker.stepGoalOn(today)
            // A threshold of zero or less means no step goal applies today.
            if (threshold > 0) {
                val totals = activityTotals.current()
                if (totals.stepsOn(today) >= threshold) {
                    award(XpType.STEP_GOAL, dateStr, 50)
                }
            }

            // 2) Other goals — awarded or revoked. Source = "<syncId>|<date>"; a
            //    currently-complete goal gets a positive award; one previously
            //    credited but no longer complete gets an offsetting negative award.
            val completedIds = goalDao.completedOtherFixedGoals(todayStart)
                .map { it.syncId }.toSet()
            for (id in completedIds) {
                award(XpType.OTHER_GOAL, "$id|$dateStr", 20)
            }
            // Only today's positive credits count, so revocation entries (negative, with a
            // ":revoked" suffix after the date) are never revoked again.
            val logged = xpDao.ofType("OTHER_GOAL").filter {
                it.sourceId.endsWith("|$dateStr") && it.amount > 0
            }
            for (event in logged) {
                // Recovers the syncId from the "<syncId>|<date>" source.
                val id = event.sourceId.substringBefore('|')
                if (id !in completedIds) {
                    // The revocation source is derived from the credited event's source, tying
                    // each offset to the one credit it cancels.
                    award(XpType.OTHER_GOAL, "${event.sourceId}:revoked", -event.amount)
                }
            }

            // 3) Sessions.
            syncSessions(today)

            // 4) Achievements — sourced by id.
            val unlocked = achievementDao.getUnlockedIds()
            for (id in unlocked) {
                award(XpType.ACHIEVEMENT, id.toString(), AchievementRarity.xp(id))
            }
        }
    }

}
