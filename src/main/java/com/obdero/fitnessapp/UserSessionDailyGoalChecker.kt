package com.obdero.fitnessapp

/**
 * Uses the same sync-restored check as the achievement evaluator.
 */
private suspend fun UserSession.dailyGoalChecker(): Boolean = sync.isRestored()
