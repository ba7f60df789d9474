/*
 * Reads and records water intake through the DAO, keying each day by the start-of-day timestamp
 * from GoalDateUtils. Inserts and deletions are followed by a goal check when a checker was
 * supplied, so goals are judged on the new totals.
 */
package com.obdero.fitnessapp.data

import com.obdero.fitnessapp.goal.DailyGoalChecker
import com.obdero.fitnessapp.goal.GoalDateUtils
import kotlinx.coroutines.flow.Flow

class HydrationRepository(
    private val dao: WaterIntakeDao,
    private val dailyGoalChecker: DailyGoalChecker? = null,
) {

    fun observeTodayTotalMl(): Flow<Int> =
        dao.observeSumForDate(GoalDateUtils.startOfDay())

    fun observeTotalMlForDay(dayStart: Long): Flow<Int> =
        dao.observeSumForDate(dayStart)

    fun observeTotalMlBetween(from: Long, until: Long): Flow<Int> =
        dao.observeSumBetween(from, until)

    suspend fun getTodayTotalMl(): Int =
        dao.sumForDate(GoalDateUtils.startOfDay())

    suspend fun getTotalMlForDay(dayStart: Long): Int =
        dao.sumForDate(dayStart)

    /** Millilitres logged in the trailing hour. */
    suspend fun mlInLastHour(now: Long = System.currentTimeMillis()): Int =
        dao.sumLoggedSince(now - HOUR_MS)

    suspend fun logWater(amountMl: Int): Long {
        val id = dao.insert(
            WaterIntake(
                date = GoalDateUtils.startOfDay(),
                amountMl = amountMl,
                loggedAt = System.currentTimeMillis(),
            )
        )
        // Runs after the insert so the checker counts the new entry.
        dailyGoalChecker?.checkGoals()
        return id
    }

    suspend fun removeEntry(id: Long) {
        // The deleted-row count gates the check, so an unknown id skips it.
        if (dao.deleteById(id) > 0) dailyGoalChecker?.checkGoals()
    }

    suspend fun undoLastToday() {
        dao.deleteLatestForDate(GoalDateUtils.startOfDay())
        // Rechecks even when today had nothing to undo.
        dailyGoalChecker?.checkGoals()
    }

    private companion object {
        /**
         * One hour in milliseconds: 60 × 60 × 1,000 = 3,600,000.
         */
        const val HOUR_MS = 60L * 60L * 1_000L
    }

}
