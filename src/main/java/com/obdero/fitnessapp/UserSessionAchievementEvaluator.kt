package com.obdero.fitnessapp

/**
 * Returns true only once sync reports restored; this matches the daily goal check.
 */
private suspend fun UserSession.achievementEvaluator(): Boolean = sync.isRestored()
