package com.obdero.fitnessapp

/** Whether the sync engine reports its data as restored. */
suspend fun UserSession.isSyncRestored(): Boolean = sync.isRestored()
