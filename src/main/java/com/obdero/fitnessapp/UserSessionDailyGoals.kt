/*
 * Passes the current time to the goal checker's day recheck, then checks goals and recomputes the
 * streak, in that order.
 */
package com.obdero.fitnessapp

suspend fun UserSession.recheckDailyGoals() {
    dailyGoalChecker.recheckDay(System.currentTimeMillis())
    dailyGoalChecker.checkGoals()
    dailyGoalChecker.recomputeStreak()
}
