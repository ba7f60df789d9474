package com.obdero.fitnessapp.sync

import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.obdero.fitnessapp.data.OneOffJobs
import com.obdero.fitnessapp.data.SyncDao
import com.obdero.fitnessapp.data.SyncStateEntry
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

class SyncEngine(private val dao: SyncDao) {

    // When set, pushes and account-summary writes are skipped.
    @Volatile private var disabled = false
    private val mutex = Mutex()

    /** The last successful sync time (ms), or null if this device has never synced. */
    suspend fun lastSyncAt(): Long? = dao.state("lastSync")

    /**
     * Under the sync lock, handles pending deletes and pushes all local changes.
     * Returns whether nothing is left pending; returns true straight away when sync is disabled.
     */
    suspend fun pushEverything(): Boolean = mutex.withLock {
        // Reports true so callers see nothing pending while sync is off.
        if (disabled) return@withLock true
        handleDeletesLocked()
        pushLocked(forceSteps = true)
        // Checked while still holding the lock, so the result reflects this push before another
        // locked sync can run.
        dao.pendingChanges().isEmpty()
    }

    /**
     * Merges the given fields into the user doc. Skipped when the server doc carries a
     * `deletedAt` newer than the last wipe this device has seen.
     */
    suspend fun writeAccountSummary(fields: Map<String, Any?>) {
        if (disabled) return
        // Re-read from the server so a wipe that happened meanwhile is noticed.
        val latest = user().get(Source.SERVER).await()
        val wipedAt = latest.getTimestamp("deletedAt")?.toDate()?.time
        // A missing wipeSeen counts as 0, so any server deletedAt blocks the write until this
        // device records having seen that wipe.
        if (wipedAt != null && wipedAt > (dao.state("wipeSeen") ?: 0L)) return
        user().set(fields, SetOptions.merge()).await()
    }

    /** Stamps the profile as touched at the current time. */
    suspend fun touchProfile() {
        dao.touchProfile(System.currentTimeMillis())
    }

    /**
     * Whether this device has restored, decided from local state: either the restored
     * flag is set or a sync has completed before.
     */
    suspend fun isRestored(): Boolean {
        if (dao.state("restored") == 1L) return true
        // Any completed sync counts as restored even when the restored flag was never set.
        return dao.state("lastSync") != null
    }

    /** Whether the restore screen should be shown: not restored and the restore not skipped. */
    suspend fun needsRestoreScreen(): Boolean {
        // Once restored, a recorded skip time no longer matters.
        if (isRestored()) return false
        return dao.state("restoreSkippedAt") == null
    }

    /** Whether the account's main profile doc exists on the server. */
    suspend fun hasCloudData(): Boolean = user()
        .collection("profile")
        .document("main")
        .get(Source.SERVER)
        .await()
        .exists()

    /** Marks the one-off jobs as done and records the device as restored. */
    suspend fun markNothingToRestore() {
        OneOffJobs.markDone(dao)
        dao.setState(SyncStateEntry("restored", 1L))
    }

    /** Records the time the user skipped the restore. */
    suspend fun skipRestore() {
        dao.setState(SyncStateEntry("restoreSkippedAt", System.currentTimeMillis()))
    }

    /**
     * Null once restored; otherwise the time the restore was skipped, or `Long.MAX_VALUE`
     * if it has not been skipped.
     */
    internal suspend fun provisionalUntil(): Long? {
        if (isRestored()) return null
        // Long.MAX_VALUE stands for no skip time while the restore is neither done nor skipped.
        return dao.state("restoreSkippedAt") ?: Long.MAX_VALUE
    }
}
