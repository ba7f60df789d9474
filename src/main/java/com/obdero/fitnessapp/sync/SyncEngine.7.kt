package com.obdero.fitnessapp.sync

import android.content.Context
import com.obdero.fitnessapp.cloud.CloudModel
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.SyncDao
import com.obdero.fitnessapp.reminder.WorkoutReminderScheduler

// This file is an excerpt of the class SyncEngine. It holds the helpers that resolve a
// cloud row against local data and apply profile, settings and achievement changes.
// Members used here but declared elsewhere in the class:
//   private suspend fun deletedLocally(collection: String, id: String): Boolean
class SyncEngine(
    private val context: Context,
    private val settingsRepository: SettingsRepository,
    private val dao: SyncDao
) {

    /**
     * Decides what to do with one remote row using timestamps only.
     */
    private suspend fun resolveRow(
        collection: String,
        id: String,
        remoteUpdatedAt: Long,
        remoteDeleted: Boolean,
        provisionalUntil: Long?,
        localUpdatedAt: Long?
    ): SyncMerger.Action = SyncMerger.resolve(
        localUpdatedAt = localUpdatedAt,
        // Only checked when no local row exists: a missing row is either new or was deleted
        // locally, and a local deletion must not be undone by the cloud copy.
        localSoftDeleted = if (localUpdatedAt == null) deletedLocally(collection, id) else false,
        remoteUpdatedAt = remoteUpdatedAt,
        remoteDeleted = remoteDeleted,
        remoteProvisional = SyncMerger.isProvisional(localUpdatedAt, provisionalUntil)
    )

    // -- Per-collection AutoSync ------------------------------------------------------------

    /**
     * Applies the cloud profile to the local DB only.
     *
     * Returns whether the local row was modified.
     */
    private suspend fun applyProfile(data: Map<String, Any>, restoring: Boolean): Boolean {
        val local = dao.profile()
        // The profile is never soft-deleted locally, and while restoring the remote copy is
        // treated as provisional.
        val action = SyncMerger.resolve(
            localUpdatedAt = local?.updatedAt,
            localSoftDeleted = false,
            remoteUpdatedAt = CloudModel.updatedAt(data),
            remoteDeleted = CloudModel.isDeleted(data),
            remoteProvisional = restoring
        )
        val localChanged = when (action) {
            SyncMerger.Action.INSERT, SyncMerger.Action.UPDATE -> {
                // The upsert runs before the pending stamp is dropped, so a failed write leaves
                // the stamp in place.
                dao.upsertProfile(CloudModel.profileFromCloud(data))
                // Any pending stamp is redundant once the cloud profile has been applied.
                dao.dropPending("profile", "main")
                true
            }
            else -> false // nothing to apply to the profile
        }
        return localChanged
    }

    /**
     * Applies the cloud settings sub-map through the settings repository and reschedules
     * the workout reminder when its fields changed.
     */
    private suspend fun applySettings(data: Map<String, Any>) {
        // A missing or non-map "settings" entry leaves local settings and the reminder untouched.
        @Suppress("UNCHECKED_CAST")
        val cloud = data["settings"] as? Map<String, Any> ?: return
        val current = settingsRepository.current()
        val merged = CloudModel.settingsFromCloud(cloud, current)
        // Equal settings mean nothing to write and no reminder to reschedule.
        if (merged == current) return
        settingsRepository.applyFromCloud(merged)
        // Only the enable flag, hour or minute trigger a reschedule; other setting changes are
        // saved without touching the scheduler.
        val reminderChanged = merged.workoutRemindersEnabled != current.workoutRemindersEnabled ||
            merged.reminderHour != current.reminderHour ||
            merged.reminderMinute != current.reminderMinute
        if (reminderChanged) {
            WorkoutReminderScheduler.apply(
                context,
                merged.workoutRemindersEnabled,
                merged.reminderHour,
                merged.reminderMinute
            )
        }
    }

    /**
     * Applies a single achievements/{id} doc: records the unlock time, and records a seen
     * time when the doc carries a seenAt or the achievement was newly unlocked here.
     */
    private suspend fun applyAchievement(id: String, data: Map<String, Any>) {
        // Ids that are not numeric are skipped silently.
        val achievementId = id.toLongOrNull() ?: return
        val newlyUnlocked = CloudModel.unlockedAt(data)?.let {
            // A positive row count from unlockAt marks the achievement as newly unlocked here;
            // zero, or no unlockedAt in the doc, leaves it false.
            dao.unlockAt(achievementId, it) > 0
        } ?: false
        // A seenAt from the cloud always wins; otherwise a fresh local unlock is stamped with the
        // current time, and anything else records no seen time.
        val seenAt = CloudModel.seenAt(data) ?: if (newlyUnlocked) System.currentTimeMillis() else null
        if (seenAt != null) dao.seenAt(achievementId, seenAt)
    }
}
