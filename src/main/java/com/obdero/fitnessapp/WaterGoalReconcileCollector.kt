package com.obdero.fitnessapp

import kotlinx.coroutines.flow.FlowCollector

// ── Derived-goal reconciliation ────────────────────────────────────────────

/** Reconcile the water goal after each emitted profile summary. */
internal class WaterGoalReconcileCollector(
    private val session: UserSession
) : FlowCollector<List<Any?>?> {
    override suspend fun emit(summary: List<Any?>?) {
        // The emitted summary, even null, is ignored; every emission triggers a reconcile.
        session.waterGoalRepository.reconcile()
    }
}
