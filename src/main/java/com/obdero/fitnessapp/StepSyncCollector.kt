package com.obdero.fitnessapp

import com.obdero.fitnessapp.sync.SyncWorker

import kotlinx.coroutines.flow.FlowCollector

/** Schedule a sync soon whenever the emitted count is positive. */
internal class StepSyncCollector(
    private val session: UserSession
) : FlowCollector<Int> {
    override suspend fun emit(steps: Int) {
        // Zero counts schedule nothing; each positive emission requests another sync.
        if (steps > 0) {
            SyncWorker.scheduleSoon(session.app)
        }
    }
}
