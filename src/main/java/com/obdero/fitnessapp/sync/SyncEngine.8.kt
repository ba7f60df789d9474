package com.obdero.fitnessapp.sync

import com.google.firebase.Timestamp
import com.obdero.fitnessapp.cloud.CloudModel
import com.obdero.fitnessapp.data.DailyGoalCompletion
import com.obdero.fitnessapp.data.SyncDao
import java.time.LocalDate
import java.time.ZoneId

/**
 * Syncs local data with the cloud. Pull cursors are stored under keys of the form
 * `pull:<collection>`.
 */
class SyncEngine(
    private val dao: SyncDao,
) {
    /** Apply one remote day doc's step counts, extras and goal completions. */
    private suspend fun applyDay(dayId: String, data: Map<String, Any>, restoring: Boolean) {
        // A day id that is not an ISO date makes the whole doc a no-op.
        val date = runCatching { LocalDate.parse(dayId) }.getOrNull() ?: return
        val deviceModels = CloudModel.phoneOf(data)
        CloudModel.stepsByDevice(data).forEach { (device, stepsValue) ->
            val steps = (stepsValue as Number).toLong()
            if (device == getDeviceId()) return@forEach // our own writes aren't remote news
            val model = deviceModels[device]
            // Steps from this phone or one of its past device ids are tagged as this phone's own.
            val importedFrom = when {
                model == getPhoneId() -> "this-phone"
                device in getPastDeviceIds() -> "this-phone"
                else -> model
            }
            dao.mergeRemoteSteps(date, device, steps, importedFrom)
        }
        applyDayExtras(date, data, restoring)

        // Merge remote completions with the locally pending ticks and unticks of this day.
        val dayStart = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val pending = dao.pendingCompletions(dayId)
        val tombstones = pending.filter { it.deleted }.map { goalSyncId(it) }.toSet()
        // A pending tick counts only if its local completion row still exists for this day;
        // otherwise it drops out of the merge.
        val completed = pending.filter { !it.deleted }
            .mapNotNull { change ->
                dao.completedAt(dayStart, goalSyncId(change))?.let { goalSyncId(change) to it }
            }
            .toMap()
        val remote = SyncMerger.mergeCompletions(
            CloudModel.completedGoals(data),
            completed,
            tombstones,
        )
        // Delete local completions missing from the merged set, then insert the missing ones.
        val localCompletions = dao.completionsOn(dayStart)
        for (c in localCompletions) {
            if (c.goalSyncId !in remote) dao.deleteCompletion(c.id)
        }
        // Built before the deletions, but deleted ids are absent from the merged set, so no insert
        // is skipped wrongly.
        val existing = localCompletions.map { it.goalSyncId }.toSet()
        remote.forEach { (syncId, tsMicros) ->
            if (syncId !in existing) {
                // Remote completions for goals not known locally are skipped.
                val goal = dao.goal(syncId) ?: return@forEach
                dao.insertCompletion(
                    DailyGoalCompletion(goalId = goal.id, completedDate = dayStart, completedAt = tsMicros),
                )
            }
        }
    }

    companion object {
        private fun cursorKey(collection: String): String = "pull:$collection"

        /**
         * Truncates to whole microseconds: 5 s plus 1,500,000 ns gives 5,001,500; any
         * sub-microsecond remainder is dropped.
         */
        private fun Timestamp.toMicros(): Long = seconds * 1000000L + nanoseconds / 1000

        /**
         * Inverse of toMicros: 5,001,500 splits into 5 seconds and 1,500,000 nanoseconds.
         */
        private fun Long.toTimestamp(): Timestamp =
            Timestamp(this / 1000000L, (this % 1000000L * 1000L).toInt())
    }
}
