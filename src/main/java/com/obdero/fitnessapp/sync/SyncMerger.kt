package com.obdero.fitnessapp.sync

/**
 * Pure timestamp rules for merging remote rows into the local cache.
 */
object SyncMerger {

    enum class Action { INSERT, UPDATE, DELETE, KEEP_LOCAL, IGNORE }

    /**
     * Decide what to do with a remote row given the local state.
     *
     * @param localUpdatedAt local row's updatedAt, or null if no local row exists
     * @param deletedLocally the user deleted this row locally and it must not be resurrected
     * @param remoteUpdatedAt remote row's updatedAt (epoch millis)
     * @param remoteDeleted remote logical-delete flag for this version
     * @param restoring the remote version wins over any existing local row
     */
    fun resolve(
        localUpdatedAt: Long?,
        deletedLocally: Boolean,
        remoteUpdatedAt: Long,
        remoteDeleted: Boolean,
        restoring: Boolean = false,
    ): Action {
        // This is checked before deletedLocally and restoring, so a remote delete removes the
        // local row even when the local edit is newer.
        if (remoteDeleted) {
            return if (localUpdatedAt != null) Action.DELETE else Action.IGNORE
        }
        // Row is remotely alive. If it was locally deleted, never resurrect it.
        if (deletedLocally) return Action.KEEP_LOCAL
        if (localUpdatedAt == null) return Action.INSERT
        // Only reached after the deletedLocally check, so restoring never brings back a locally
        // deleted row.
        if (restoring) return Action.UPDATE
        return when {
            remoteUpdatedAt > localUpdatedAt -> Action.UPDATE
            // Equal timestamps are treated as the same version, so nothing is written.
            remoteUpdatedAt == localUpdatedAt -> Action.IGNORE
            else -> Action.KEEP_LOCAL
        }
    }

    /** A local edit is provisional while it is not newer than [provisionalUntil]. */
    fun isProvisional(localUpdatedAt: Long?, provisionalUntil: Long?): Boolean =
        provisionalUntil != null && (localUpdatedAt == null || localUpdatedAt <= provisionalUntil)

    /**
     * Union a day's step counts across devices, keeping the max per device.
     *
     * Our own device takes the caller-chosen value instead: pass null to drop our entry.
     */
    fun mergeStepsByDevice(
        local: Map<String, Long>,
        remote: Map<String, Long>,
        ownDeviceId: String,
        ownSteps: Long?,
    ): Map<String, Long> = (local.keys + remote.keys).associateWith { id ->
        maxOf(local[id] ?: 0L, remote[id] ?: 0L)
    }.toMutableMap().apply {
        // Own device: adopt the caller's value, or drop the entry when none is given.
        remove(ownDeviceId)
        // The caller's value replaces the merged max even when it is smaller, so our own count can
        // go down.
        if (ownSteps != null) {
            put(ownDeviceId, ownSteps)
        }
    }

    /**
     * Steps to display for a day.
     *
     * Devices are grouped by [phoneOf] (device id to phone key); a device without an entry forms its
     * own `device:<id>` group. Each group's counts are summed and the largest group total is shown,
     * or 0 when there are no entries.
     */
    fun displayedSteps(
        stepsByDevice: Map<String, Long>,
        phoneOf: Map<String, String> = emptyMap(),
    ): Long =
        stepsByDevice.entries
            .groupBy { (deviceId, _) -> phoneOf[deviceId] ?: "device:$deviceId" }
            .values
            .maxOfOrNull { entries -> entries.sumOf { it.value } }
            ?: 0L

    /**
     * Union task completions, honoring the user's not-yet-pushed local toggles.
     */
    fun mergeCompletions(
        remote: Map<String, Long>,
        pendingCompleted: Map<String, Long>,
        pendingUndone: Set<String>,
    ): Map<String, Long> = (remote + pendingCompleted) - pendingUndone

    /**
     * Can the local streak state survive the merge?
     *
     * Never while restoring or without a local row. Otherwise the later evaluated day wins; on the
     * same day the local state is kept unless the remote one was updated later.
     */
    fun keepLocalStreak(
        localUpdatedAt: Long?,
        localEvaluatedDay: Long?,
        remoteUpdatedAt: Long,
        remoteEvaluatedDay: Long?,
        restoring: Boolean,
    ): Boolean {
        if (restoring || localUpdatedAt == null) return false
        // A missing evaluated day ranks below any real day, so a side that has evaluated one wins.
        // Two nulls compare equal and fall through to the timestamps.
        val local = localEvaluatedDay ?: Long.MIN_VALUE
        val remote = remoteEvaluatedDay ?: Long.MIN_VALUE
        // On the same evaluated day a timestamp tie keeps local: local 100 and remote 100 returns
        // true.
        return if (local != remote) local > remote else localUpdatedAt >= remoteUpdatedAt
    }

    /**
     * Take the earliest known unlock time, or null when neither side has one.
     */
    fun earliestUnlock(local: Long?, remote: Long?): Long? =
        listOfNotNull(local, remote).minOrNull()
}
