package com.obdero.fitnessapp.sync

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Source
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.data.SyncDao
import com.obdero.fitnessapp.data.SyncStateEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

class SyncEngine(
    private val dao: SyncDao,
    private val scope: CoroutineScope,
    private val onRemoteWipe: suspend () -> Unit,
) {
    private val mutex = Mutex()

    /** Set once the cloud backup is deleted; suppresses subsequent push/pull work. */
    @Volatile private var disabled = false

    /**
     * Wipe this account's cloud backup, then stop syncing. Local data is untouched.
     */
    suspend fun deleteCloud() {
        mutex.withLock {
            stopListening()
            deleteCloudLocked()
            // Set only after the wipe succeeds; a thrown error leaves syncing enabled.
            disabled = true
        }
    }

    /** Mark a deferred cloud wipe, completed by the next [handleDeletesLocked]. */
    suspend fun markCloudDeletePending() {
        dao.setState(SyncStateEntry(KEY_PENDING_DELETE, DELETE_PENDING))
    }

    /**
     * Delete all of this account's cloud records and stamp `deletedAt`. That stamp wipes
     * every other device and also survives reinstalls. Returns the timestamp.
     */
    private suspend fun deleteCloudLocked(): Long {
        for (collection in PULL_ORDER) {
            while (true) {
                val batch = user().collection(collection)
                    .limit(BATCH_LIMIT.toLong())
                    .get(Source.SERVER)
                    .await()
                // Each page of at most 400 documents fits in one batch; the collection is done
                // only when the server returns an empty page.
                if (batch.isEmpty) break
                val write = CloudStore.firestore.batch()
                for (doc in batch.documents) write.delete(doc.reference)
                // Cap the wait on the commit; the loop then re-reads from the server and
                // deletes anything that remains.
                withTimeout(CLOUD_WRITE_TIMEOUT_MS) { write.commit().await() }
            }
        }
        withTimeout(CLOUD_WRITE_TIMEOUT_MS) {
            // Written only after every collection is empty; `set` without merge replaces the whole
            // user document with just this field.
            user().set(mapOf(FIELD_DELETED_AT to FieldValue.serverTimestamp())).await()
        }
        val serverAt = user().get(Source.SERVER).await()
            .getTimestamp(FIELD_DELETED_AT)?.toDate()?.time ?: System.currentTimeMillis()
        dao.setState(SyncStateEntry(KEY_WIPE_SEEN, serverAt))
        return serverAt
    }

    /** Retry a pending wipe (clears it on success) and act on any remote wipe stamp. */
    private suspend fun handleDeletesLocked() {
        if (dao.state(KEY_PENDING_DELETE) == DELETE_PENDING) {
            deleteCloudLocked() // completes the earlier full wipe
            // Cleared only after the wipe returns; if any read, commit or timeout throws, the flag
            // stays set and the next call retries from the start.
            dao.setState(SyncStateEntry(KEY_PENDING_DELETE, 0L))
        }
        val serverAt = user().get(Source.SERVER).await()
            .getTimestamp(FIELD_DELETED_AT)?.toDate()?.time ?: return
        // A stamp no newer than the last one seen is ignored, so the wipe this device made itself
        // (recorded at the end of deleteCloudLocked) never triggers onRemoteWipe here.
        if (serverAt <= (dao.state(KEY_WIPE_SEEN) ?: 0L)) return
        // Once a sync has run, a newer wipe stamp is always a real wipe. Before the first
        // sync it only counts if `restored` is set; otherwise it is just recorded as seen.
        val reinstallStaleStamp = dao.state(KEY_LAST_SYNC) == null && dao.state(KEY_RESTORED) != 1L
        if (!reinstallStaleStamp) {
            stopListening()
            onRemoteWipe()
        }
        // Recorded even for a stale stamp, so it is not weighed again.
        dao.setState(SyncStateEntry(KEY_WIPE_SEEN, serverAt))
    }

    companion object {
        private const val KEY_WIPE_SEEN = "wipeSeen"
        private const val KEY_PENDING_DELETE = "pendingCloudDelete"
        private const val KEY_RESTORED = "restored"
        private const val KEY_LAST_SYNC = "lastSync"
        private const val FIELD_DELETED_AT = "deletedAt"
        private const val DELETE_PENDING = 1L

        /** Caps a single Firestore write. */
        private const val CLOUD_WRITE_TIMEOUT_MS = 60_000L

        /** Firestore caps a write batch at 500 operations; read pages stay under that. */
        private const val BATCH_LIMIT = 400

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
