package com.obdero.fitnessapp

import com.obdero.fitnessapp.sync.SyncEngine

/** Asks whether the account already has cloud data. */
internal class HasCloudData(private val syncEngine: SyncEngine) {
    /**
     * Each call asks the sync engine again; nothing is cached here.
     */
    suspend operator fun invoke(): Boolean = syncEngine.hasCloudData()
}
