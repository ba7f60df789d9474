package com.obdero.fitnessapp.sync

import android.content.Context
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.ListenerRegistration
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.cloud.DeviceId
import com.obdero.fitnessapp.cloud.PhoneId
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.SyncDao
import com.obdero.fitnessapp.data.SyncStateEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Offline-first sync for one signed-in account against the user's Firestore tree. The Room database
 * stays the source of truth for the app; this engine layers sync on top:
 *
 *  - PULL: poll each collection by a serverUpdatedAt cursor and apply remote rows.
 *  - PUSH: write dirty local rows to the cloud.
 *
 * [sync] serializes callers with [mutex], so overlapping triggers cannot corrupt the local cursor state.
 */
class SyncEngine(
    private val context: Context,
    private val uid: String,
    private val db: AppDatabase,
    private val settingsRepository: SettingsRepository,
    private val scope: CoroutineScope,
    /** Runs after a sync whose pull applied remote data. */
    private val onRemoteDataApplied: suspend () -> Unit,
    /** Runs at the end of each completed sync pass. */
    private val afterSync: suspend () -> Unit = {},
    /** Runs after a remote wipe has been handled. */
    private val onRemoteWipe: suspend () -> Unit = {},
    /** Runs at the start of a sync pass, before the sync lock is taken. */
    private val beforeSync: suspend () -> Unit = {},
) {
    private val dao: SyncDao = db.syncDao()
    /** When set, [sync] does nothing. */
    @Volatile
    private var disabled = false

    private val mutex = Mutex()
    private val deviceId: String by lazy { DeviceId.get(context) }
    private val phoneId: String by lazy { PhoneId.get(context) }
    /** Earlier device ids of this install. */
    private val pastDeviceIds: Set<String> by lazy { DeviceId.pastIds(context) }
    private val listenerLock = Mutex()
    private var listeners: List<ListenerRegistration> = emptyList()

    // Points at users/{uid}; a new reference is built on every call.
    private fun user(): DocumentReference = CloudStore.firestore.collection("users").document(uid)

    /** Count of rows waiting to be synced. */
    val pendingCount: Flow<Int> = dao.observePendingCount()
    /** Wall-clock time (ms) of the last completed sync, or null if a sync has never finished. */
    val lastSyncedAt: Flow<Long?> = dao.observeState(LAST_SYNC)

    /**
     * Run one sync pass: under [mutex], handle pending deletes, pull, push and record the sync time.
     * [forceSteps] is passed on to the push.
     */
    suspend fun sync(forceSteps: Boolean) {
        // Checked before beforeSync so a disabled engine skips that hook, and checked again under
        // the lock because the flag can be set while waiting for it.
        if (disabled) return
        beforeSync()
        val remoteApplied = mutex.withLock {
            // Returning here leaves sync entirely, so neither onRemoteDataApplied nor afterSync
            // runs.
            if (disabled) return
            handleDeletesLocked()
            val applied = pullLocked()
            pushLocked(forceSteps)
            // Written only after deletes, pull and push all return; any exception from them leaves
            // the previous sync time in place.
            dao.setState(SyncStateEntry(LAST_SYNC, System.currentTimeMillis()))
            applied
        }
        // Callbacks run after the lock is released; Mutex is not reentrant, so a callback that
        // calls sync would otherwise suspend forever.
        if (remoteApplied) onRemoteDataApplied()
        afterSync()
    }

    companion object {
        /**
         * Stays below Firestore's limit of 500 writes per batch.
         */
        private const val BATCH_SIZE = 400
        private const val COMMIT_TIMEOUT_MS = 60_000L
        const val DAY_EXTRAS = "dayExtras"
        const val DAY_GOALS = "dayGoals"
        const val DELETED_AT = "deletedAt"
        private const val LAST_SYNC = "lastSync"
        private const val PENDING_CLOUD_DELETE = "pendingCloudDelete"
        private const val PUSHED_STEPS = "pushedSteps"
        private const val RESTORED = "restored"
        private const val RESTORE_SKIPPED_AT = "restoreSkippedAt"
        const val SERVER_UPDATED_AT = "serverUpdatedAt"
        /**
         * 840_000 ms is 14 minutes.
         */
        private const val STEPS_INTERVAL_MS = 840_000L
        private const val TAG = "SyncEngine"
        private const val WIPE_SEEN = "wipeSeen"

        private val PULL_ORDER = listOf(
            "profile", "goals", "waterEntries", "sessions", "customExercises", "workouts",
            "templates", "achievements", "days", "streak", "xp", "progress",
        )

        /** Sync-state key holding the pull cursor of [collection]. */
        private fun cursorKey(collection: String): String = "pull:$collection"

        /**
         * Drops sub-microsecond precision, e.g. 2 s and 500_000_000 ns give 2_500_000.
         */
        private fun Timestamp.toMicros(): Long = seconds * 1_000_000L + nanoseconds / 1000

        /**
         * Inverse of toMicros, e.g. 2_500_000 gives 2 s and 500_000_000 ns.
         */
        private fun Long.toTimestamp(): Timestamp =
            Timestamp(this / 1_000_000L, (this % 1_000_000L * 1000L).toInt())
    }
}
