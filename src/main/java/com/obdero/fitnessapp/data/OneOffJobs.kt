package com.obdero.fitnessapp.data

/** Keys of the one-off data jobs. [markDone] flags each of them as done. */
object OneOffJobs {

    /**
     * A key added here is also flagged done by markDone.
     */
    val DONE_KEYS = listOf(
        "cleanup:emptySessions",
        "recalc:activeCalories",
        "recalc:outdoorTracks",
        "recalc:outdoorSegments",
        "recalc:walkRunRules3",
    )

    /** Flags every job as done without running it. */
    suspend fun markDone(syncDao: SyncDao) {
        // State 1 is the done flag; repeated calls write the same value.
        DONE_KEYS.forEach { syncDao.setState(SyncStateEntry(it, 1L)) }
    }
}
