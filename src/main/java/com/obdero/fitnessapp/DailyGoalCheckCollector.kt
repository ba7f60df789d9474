package com.obdero.fitnessapp

import kotlinx.coroutines.flow.FlowCollector

/** Re-check the daily goals on each emitted count of met goals. */
internal class DailyGoalCheckCollector(
    private val session: UserSession
) : FlowCollector<Int> {
    override suspend fun emit(metGoals: Int) {
        // The emitted count is ignored; every emission re-runs checkGoals.
        session.dailyGoalChecker.checkGoals()
    }
}
