/*
 * Declares a sync engine built from a data-access object, a coroutine scope and a remote-wipe
 * callback, plus one fixed order for pulling its collections.
 */
package com.obdero.fitnessapp.sync

import com.obdero.fitnessapp.data.SyncDao
import kotlinx.coroutines.CoroutineScope

/**
 * The DAO, scope and suspending wipe callback are held as private constructor properties.
 */
class SyncEngine(
    private val dao: SyncDao,
    private val scope: CoroutineScope,
    private val onRemoteWipe: suspend () -> Unit,
) {
    /**
     * The companion's list is shared by every instance, so WORKOUT_SESSIONS staying ahead of
     * WORKOUT_SETS depends on entry order.
     */
    companion object {
        /** Every synced collection, parents first so pull restores referential order. */
        private val PULL_ORDER = listOf(
            Collections.PROFILE, Collections.USER_DETAILS, Collections.TARGETS, Collections.BODY_MEASUREMENTS,
            Collections.EXERCISE_LOG, Collections.EXERCISE_TIME,
            Collections.CUSTOM_EXERCISES, Collections.WORKOUT_SESSIONS, Collections.WORKOUT_SETS, Collections.DAILY_METRICS, Collections.FOOD_LOGS,
            Collections.EXERCISE_BODYWEIGHTS,
            Collections.CALENDAR_EVENTS,
        )
    }
}
