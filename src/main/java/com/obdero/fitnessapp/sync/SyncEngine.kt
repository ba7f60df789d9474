package com.obdero.fitnessapp.sync

import android.content.Context
import android.database.SQLException
import android.util.Log
import androidx.room.withTransaction
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Source
import com.google.firebase.firestore.WriteBatch
import com.obdero.fitnessapp.cloud.CloudModel
import com.obdero.fitnessapp.cloud.CloudStore
import com.obdero.fitnessapp.cloud.DeviceId
import com.obdero.fitnessapp.cloud.PhoneId
import com.obdero.fitnessapp.data.AppDatabase
import com.obdero.fitnessapp.data.DailyGoalCompletion
import com.obdero.fitnessapp.data.OneOffJobs
import com.obdero.fitnessapp.data.PendingChange
import com.obdero.fitnessapp.data.SettingsRepository
import com.obdero.fitnessapp.data.StreakDayEntity
import com.obdero.fitnessapp.data.SyncDao
import com.obdero.fitnessapp.data.SyncStateEntry
import com.obdero.fitnessapp.reminder.WorkoutReminderScheduler
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout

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
    internal val onRemoteDataApplied: suspend () -> Unit,
    /** Runs at the end of each completed sync pass. */
    private val afterSync: suspend () -> Unit = noOpAfterSync,
    /** Runs after a remote wipe has been handled. */
    private val onRemoteWipe: suspend () -> Unit = noOpOnRemoteWipe,
    /** Runs at the start of a sync pass, before the sync lock is taken. */
    private val beforeSync: suspend () -> Unit = noOpBeforeSync,
) {
    private val dao: SyncDao = db.syncDao()
    /** When set, [sync] does nothing. */
    @Volatile
    internal var disabled = false

    internal val mutex = Mutex()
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
        dao.setState(SyncStateEntry(PENDING_CLOUD_DELETE, DELETE_PENDING))
    }

    /**
     * Delete all of this account's cloud records and stamp `deletedAt`. That stamp wipes
     * every other device and also survives reinstalls. Returns the timestamp.
     */
    private suspend fun deleteCloudLocked(): Long {
        for (collection in PULL_ORDER) {
            while (true) {
                val batch = user().collection(collection)
                    .limit(BATCH_SIZE.toLong())
                    .get(Source.SERVER)
                    .await()
                // Each page of at most 400 documents fits in one batch; the collection is done
                // only when the server returns an empty page.
                if (batch.isEmpty) break
                val write = CloudStore.firestore.batch()
                for (doc in batch.documents) write.delete(doc.reference)
                // Cap the wait on the commit; the loop then re-reads from the server and
                // deletes anything that remains.
                withTimeout(COMMIT_TIMEOUT_MS) { deleteCloudLockedCommit(write) }
            }
        }
        withTimeout(COMMIT_TIMEOUT_MS) {
            // Written only after every collection is empty; `set` without merge replaces the whole
            // user document with just this field.
            user().set(mapOf(DELETED_AT to FieldValue.serverTimestamp())).await()
        }
        val serverAt = user().get(Source.SERVER).await()
            .getTimestamp(DELETED_AT)?.toDate()?.time ?: System.currentTimeMillis()
        dao.setState(SyncStateEntry(WIPE_SEEN, serverAt))
        return serverAt
    }

    /** Retry a pending wipe (clears it on success) and act on any remote wipe stamp. */
    private suspend fun handleDeletesLocked() {
        if (dao.state(PENDING_CLOUD_DELETE) == DELETE_PENDING) {
            deleteCloudLocked() // completes the earlier full wipe
            // Cleared only after the wipe returns; if any read, commit or timeout throws, the flag
            // stays set and the next call retries from the start.
            dao.setState(SyncStateEntry(PENDING_CLOUD_DELETE, 0L))
        }
        val serverAt = user().get(Source.SERVER).await()
            .getTimestamp(DELETED_AT)?.toDate()?.time ?: return
        // A stamp no newer than the last one seen is ignored, so the wipe this device made itself
        // (recorded at the end of deleteCloudLocked) never triggers onRemoteWipe here.
        if (serverAt <= (dao.state(WIPE_SEEN) ?: 0L)) return
        // Once a sync has run, a newer wipe stamp is always a real wipe. Before the first
        // sync it only counts if `restored` is set; otherwise it is just recorded as seen.
        val reinstallStaleStamp = dao.state(LAST_SYNC) == null && dao.state(RESTORED) != 1L
        if (!reinstallStaleStamp) {
            stopListening()
            onRemoteWipe()
        }
        // Recorded even for a stale stamp, so it is not weighed again.
        dao.setState(SyncStateEntry(WIPE_SEEN, serverAt))
    }

    /** Fetches remote changes newer than each collection's cursor. */
    private suspend fun pullLocked(): Boolean {
        // This is read before pulling. If any fetch throws, "restored" is not set and the next
        // pull is treated as a first run again.
        val firstRun = !isRestored()
        val guard = provisionalUntil()
        var changed = false
        for (collection in PULL_ORDER) {
            val since = (dao.state(cursorKey(collection)) ?: 0L).toTimestamp()
            val snap = user().collection(collection)
                .whereGreaterThan("serverUpdatedAt", since)
                .get(Source.SERVER)
                .await()
            if (!snap.isEmpty) {
                applyLocked(collection, snap.documents, guard)
                changed = true
            }
        }
        if (firstRun) {
            OneOffJobs.markDone(dao)
            dao.setState(SyncStateEntry("restored", 1L))
        }
        return changed
    }

    // ---------- Realtime listeners ----------

    /**
     * Attaches a snapshot listener to each pulled collection, starting at its
     * cursor. Does nothing if listeners are already attached.
     */
    suspend fun startListening(): Unit = listenerLock.withLock {
        // The lock stops concurrent calls from attaching a second set of listeners.
        if (listeners.isNotEmpty()) return
        listeners = PULL_ORDER.map { collection ->
            val since = (dao.state(cursorKey(collection)) ?: 0L).toTimestamp()
            user().collection(collection)
                .whereGreaterThan("serverUpdatedAt", since)
                .addSnapshotListener { snap, error ->
                    if (error != null) {
                        Log.w("SyncEngine", "Listener for $collection failed", error)
                        return@addSnapshotListener
                    }
                    // Skip removals and docs that still have pending local writes.
                    val docs = snap?.documentChanges.orEmpty()
                        .filter { it.type != DocumentChange.Type.REMOVED }
                        .map { it.document }
                        .filter { !it.metadata.hasPendingWrites() }
                    if (docs.isEmpty()) return@addSnapshotListener
                    // Applying is moved off the listener callback onto the IO scope.
                    scope.launch { applyRemoteDocs(collection, docs) }
                }
        }
    }

    /** Detach all listeners. */
    fun stopListening() {
        // The list is cleared before removal, so a later startListening attaches new listeners.
        val current = listeners
        listeners = emptyList()
        current.forEach { it.remove() }
    }

    // Applies cloud documents of one collection in a single transaction and advances its cursor.
    internal suspend fun applyLocked(collection: String, docs: List<DocumentSnapshot>, provisionalUntil: Long?) {
        var deferredAppSettings: Map<String, Any>? = null
        db.withTransaction {
            // Mark that cloud data is being applied.
            dao.setState(SyncStateEntry("applying", 1))
            // With no stored cursor, counting starts from zero.
            var maxCursor = dao.state(cursorKey(collection)) ?: 0L
            for (d in docs) {
                // A document without data is skipped without moving the cursor.
                val data = d.data ?: continue
                try {
                    when (collection) {
                        "profile" -> {
                            val profileChanged = applyProfile(data, provisionalUntil != null)
                            if (profileChanged) deferredAppSettings = data
                        }
                        "days" -> applyDay(d.id, data, provisionalUntil != null)
                        "achievements" -> applyAchievement(d.id, data)
                        "streak" -> applyStreak(data, provisionalUntil != null)
                        "progress" -> {
                            // Merge the cloud progress with the local row.
                            db.xpDao().upsertProgress(
                                CloudModel.progressMerged(data, db.xpDao().progress())
                            )
                        }
                        "xp" -> CloudModel.xpFromCloud(data)?.let { db.xpDao().insert(it) }
                        else -> applyRow(collection, d.id, data, provisionalUntil)
                    }
                } catch (throwable: RuntimeException) {
                    // Skip an unreadable document, but let database errors and cancellation through.
                    if (throwable is SQLException || throwable is CancellationException) throw throwable
                    Log.e("SyncEngine", "Skipping unreadable $collection/${d.id}", throwable)
                }
                // Read after the try, so a skipped document still advances the cursor and is not
                // fetched again; the cursor never moves backward.
                d.getTimestamp("serverUpdatedAt")?.let { maxCursor = maxOf(maxCursor, it.toMicros()) }
            }
            dao.setState(SyncStateEntry(cursorKey(collection), maxCursor))
            // Cleared in the same transaction that set it, so a rollback discards both writes.
            dao.setState(SyncStateEntry("applying", 0))
        }
        // Runs only after the transaction commits, and never if it throws; when several profile
        // documents ask for it, only the last one's data is applied.
        deferredAppSettings?.let { settings ->
            applySettings(settings)
        }
    }

    private suspend fun deletedLocally(collection: String, id: String): Boolean {
        return dao.pendingChange(collection, id)?.deleted == true
    }

    /**
     * Applies one synced row to the local database, choosing insert, update or delete
     * for its collection.
     */
    private suspend fun applyRow(
        collection: String,
        id: String,
        data: Map<String, Any?>,
        provisionalUntil: Long?,
    ) {
        // The timestamp and deletion flag are read once from the remote map and feed the merge
        // decision for every collection.
        val remoteUpdatedAt = CloudModel.updatedAt(data)
        val remoteDeleted = CloudModel.isDeleted(data)

        // An unknown collection returns before dropPending, so its pending marker stays.
        when (collection) {
            "workouts" -> {
                val local = dao.workout(id)
                // A null local updatedAt means no local row exists. Any result other than INSERT,
                // UPDATE or DELETE returns early, which also leaves the row pending.
                when (resolveRow(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> {
                        // The workout is inserted first because its generated Room id is the
                        // parent key for its sets.
                        val roomId = dao.insertWorkout(CloudModel.workoutFromCloud(id, data))
                        dao.insertSets(CloudModel.setsFromCloud(data, roomId))
                    }
                    SyncMerger.Action.UPDATE -> {
                        // UPDATE is handled only with an existing local row. The non-null
                        // assertion throws if the resolver returns it without one.
                        val row = local!!
                        dao.updateWorkout(CloudModel.workoutFromCloud(id, data, row.id))
                        // Old sets are removed before reinserting, so the local list matches the
                        // remote one instead of accumulating.
                        dao.deleteSets(row.id)
                        dao.insertSets(CloudModel.setsFromCloud(data, row.id))
                    }
                    SyncMerger.Action.DELETE -> dao.deleteWorkout(local!!)
                    else -> return
                }
            }
            "goals" -> {
                val local = dao.goal(id)
                // Built-in goals carry their local id after the "builtin-" prefix.
                val builtinId = id.removePrefix("builtin-").takeIf { id.startsWith("builtin-") }?.toLongOrNull() ?: 0L
                // builtinId is 0 unless the id is "builtin-" followed by a number. For example,
                // "builtin-7" gives 7 and "builtin-x" gives 0.
                when (resolveRow(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> dao.insertGoal(CloudModel.goalFromCloud(id, data, builtinId))
                    SyncMerger.Action.UPDATE -> dao.updateGoal(CloudModel.goalFromCloud(id, data, local!!.id))
                    SyncMerger.Action.DELETE -> dao.deleteGoal(local!!)
                    else -> return
                }
            }
            "sessions" -> {
                val local = dao.cardio(id)
                when (resolveRow(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> {
                        val roomId = dao.insertCardio(CloudModel.sessionFromCloud(id, data))
                        dao.insertRoute(CloudModel.routeFromCloud(data, roomId))
                    }
                    SyncMerger.Action.UPDATE -> {
                        val row = local!!
                        dao.updateCardio(CloudModel.sessionFromCloud(id, data, row.id))
                        // This uses the same replace-all step as workout sets: the route is
                        // deleted and rebuilt from the remote data.
                        dao.deleteRoute(row.id)
                        dao.insertRoute(CloudModel.routeFromCloud(data, row.id))
                    }
                    SyncMerger.Action.DELETE -> dao.deleteCardio(local!!)
                    else -> return
                }
            }
            "waterEntries" -> {
                val local = dao.water(id)
                when (resolveRow(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> dao.insertWater(CloudModel.waterFromCloud(id, data))
                    SyncMerger.Action.UPDATE -> dao.updateWater(CloudModel.waterFromCloud(id, data, local!!.id))
                    SyncMerger.Action.DELETE -> dao.deleteWater(local!!)
                    else -> return
                }
            }
            "templates" -> {
                val local = dao.template(id)
                when (resolveRow(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> dao.insertTemplate(CloudModel.templateFromCloud(id, data))
                    SyncMerger.Action.UPDATE -> dao.updateTemplate(CloudModel.templateFromCloud(id, data, local!!.id))
                    SyncMerger.Action.DELETE -> dao.deleteTemplate(local!!)
                    else -> return
                }
            }
            "customExercises" -> {
                val local = dao.customExercise(id)
                when (resolveRow(collection, id, remoteUpdatedAt, remoteDeleted, provisionalUntil, local?.updatedAt)) {
                    SyncMerger.Action.INSERT -> dao.insertCustomExercise(CloudModel.customExerciseFromCloud(id, data))
                    SyncMerger.Action.UPDATE -> dao.updateCustomExercise(CloudModel.customExerciseFromCloud(id, data))
                    SyncMerger.Action.DELETE -> dao.deleteCustomExercise(local!!)
                    else -> return
                }
            }
            else -> return
        }
        // Whatever we just applied is, by definition, no longer pending.
        dao.dropPending(collection, id)
    }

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
        deletedLocally = if (localUpdatedAt == null) deletedLocally(collection, id) else false,
        remoteUpdatedAt = remoteUpdatedAt,
        remoteDeleted = remoteDeleted,
        restoring = SyncMerger.isProvisional(localUpdatedAt, provisionalUntil)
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
            deletedLocally = false,
            remoteUpdatedAt = CloudModel.updatedAt(data),
            remoteDeleted = CloudModel.isDeleted(data),
            restoring = restoring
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

    /** Apply one remote day doc's step counts, extras and goal completions. */
    private suspend fun applyDay(dayId: String, data: Map<String, Any>, restoring: Boolean) {
        // A day id that is not an ISO date makes the whole doc a no-op.
        val date = runCatching { LocalDate.parse(dayId) }.getOrNull() ?: return
        val phoneOf = CloudModel.phoneOf(data)
        CloudModel.stepsByDevice(data).forEach { (device, steps) ->
            if (device == deviceId) return@forEach // our own writes aren't remote news
            val phone = phoneOf[device]
            // Steps from this phone or one of its past device ids are tagged as this phone's own.
            val importedFrom = when {
                phone == phoneId -> "this-phone"
                device in pastDeviceIds -> "this-phone"
                else -> phone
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
        val merged = SyncMerger.mergeCompletions(
            CloudModel.completedGoals(data),
            completed,
            tombstones,
        )
        // Delete local completions missing from the merged set, then insert the missing ones.
        val localCompletions = dao.completionsOn(dayStart)
        for (c in localCompletions) {
            if (c.goalSyncId !in merged) dao.deleteCompletion(c.id)
        }
        // Built before the deletions, but deleted ids are absent from the merged set, so no insert
        // is skipped wrongly.
        val existing = localCompletions.map { it.goalSyncId }.toSet()
        merged.forEach { (syncId, tsMicros) ->
            if (syncId !in existing) {
                // Remote completions for goals not known locally are skipped.
                val goal = dao.goal(syncId) ?: return@forEach
                dao.insertCompletion(
                    DailyGoalCompletion(goalId = goal.id, date = dayStart, completedAt = tsMicros),
                )
            }
        }
    }

    // The goal id is the part of the doc id after the first '|'.
    private fun goalSyncId(change: PendingChange): String = change.docId.substringAfter('|')

    private suspend fun applyStreak(data: Map<String, Any>, restoring: Boolean) {
        val streakDao = db.dailyStreakDao()
        val local = streakDao.get()
        val remoteEvaluated = (data["lastEvaluatedDay"] as? Number)?.toLong()
        // When the local streak is kept, nothing is written and any pending streak change stays
        // queued.
        if (SyncMerger.keepLocalStreak(
                local?.updatedAt, local?.lastEvaluatedDay,
                CloudModel.updatedAt(data), remoteEvaluated, restoring,
            )
        ) return
        streakDao.upsert(CloudModel.streakFromCloud(data, local))
        // The local streak was just replaced by the cloud copy, so its queued change is dropped;
        // otherwise the stale local value could be sent back.
        dao.dropPending("streak", "main")
    }

    private suspend fun applyDayExtras(date: LocalDate, data: Map<String, Any>, restoring: Boolean) {
        val dao = db.streakDayDao()
        CloudModel.snapshotFromCloud(date, data)?.let {
            if (restoring) dao.upsertSnapshot(it) else dao.insertSnapshot(it)
        }
        // Without a status, only the snapshot is applied.
        val status = CloudModel.streakStatusFromCloud(data) ?: return
        // Outside a restore, an existing day entry is kept as it is.
        if (!restoring && dao.streakDay(date) != null) return
        dao.upsertStreakDay(StreakDayEntity(date, status))
    }

    /**
     * Push: step-only changes are pushed at most once per step-push interval unless forced; other changes go
     * up immediately. Pending rows are cleared only for documents that were saved, guarded by their sequence
     * number so edits made mid-push are not lost.
     */
    private suspend fun pushLocked(forceSteps: Boolean) {
        val now = System.currentTimeMillis()
        // Step ("days") changes go up at most once every 14 minutes unless forced.
        val pushSteps = forceSteps || now - (dao.state("pushedSteps") ?: 0L) >= STEPS_INTERVAL_MS
        val changes = dao.pendingChanges().filter { pushSteps || it.collection != "days" }
        if (changes.isEmpty()) return
        for (chunk in changes.chunked(BATCH_SIZE)) {
            val batch = CloudStore.firestore.batch()
            chunk.forEach { addWrite(batch, it, now) }
            withTimeout(COMMIT_TIMEOUT_MS) { pushLockedCommit(batch) }
            // Rows are cleared only after their chunk committed, and only up to the sequence
            // number read here, so a change made during the push stays pending. If a later chunk
            // fails, earlier chunks remain cleared.
            chunk.forEach { dao.clearPending(it.collection, it.docId, it.seq) }
        }
        // Step rows are filtered out unless pushSteps is true, so the step timestamp advances only
        // when step changes were actually sent.
        if (changes.any { it.collection == "days" }) {
            dao.setState(SyncStateEntry("pushedSteps", now))
        }
    }

    /**
     * Adds the Firestore write for one outbox entry to [batch]. Whole-document collections get a
     * tombstone when the local row no longer exists; day documents are merged field by field.
     */
    private suspend fun addWrite(batch: WriteBatch, change: PendingChange, now: Long) {
        val id = change.docId
        // Added to every write so the server stamps each document with its own commit time,
        // whatever clock the device has.
        val stamp = mapOf("serverUpdatedAt" to FieldValue.serverTimestamp())

        // Writes the whole document, or a tombstone when the local row is gone.
        fun put(collection: String, doc: Map<String, Any?>?) {
            // A plain set replaces the whole document, so a tombstone drops every earlier field;
            // stamp is added last so it always wins.
            batch.set(
                user().collection(collection).document(id),
                (doc ?: CloudModel.tombstone(now)) + stamp
            )
        }

        when (change.collection) {
            "profile" -> {
                // A single-document collection always goes to "main" whatever the docId; with no
                // local row the entry adds no write.
                val profile = dao.profile() ?: return
                val doc = user().collection("profile").document("main")
                batch.set(doc, CloudModel.profileToCloud(profile, settingsRepository.current()) + stamp)
            }
            "streak" -> {
                val streak = db.dailyStreakDao().get() ?: return
                batch.set(
                    user().collection("streak").document("main"),
                    CloudModel.streakToCloud(streak) + stamp
                )
            }
            "progress" -> {
                val progress = db.xpDao().progress() ?: return
                batch.set(
                    user().collection("progress").document("main"),
                    CloudModel.progressToCloud(progress) + stamp
                )
            }
            "achievements" -> {
                // A non-numeric docId, a missing row or a null cloud form all leave the batch
                // unchanged.
                val achievement = dao.achievement(id.toLongOrNull() ?: return) ?: return
                val doc = CloudModel.achievementToCloud(achievement) ?: return
                batch.set(user().collection("achievements").document(id), doc + stamp)
            }
            "xp" -> {
                // docId is "type|refId"
                val (type, refId) = id.substringBefore('|') to id.substringAfter('|')
                // With no '|' in docId, type and refId both become the whole id.
                val event = db.xpDao().event(type, refId) ?: return
                batch.set(user().collection("xp").document(id), CloudModel.xpToCloud(event) + stamp)
            }
            "workouts" -> {
                val row = dao.workout(id)
                put("workouts", row?.let { CloudModel.workoutToCloud(it, dao.sets(it.id)) })
            }
            "goals" -> {
                val row = dao.goal(id)
                put("goals", row?.let { CloudModel.goalToCloud(it) })
            }
            "sessions" -> {
                val row = dao.cardio(id)
                put("sessions", row?.let { CloudModel.sessionToCloud(it, dao.route(it.id)) })
            }
            "templates" -> {
                val row = dao.template(id)
                put("templates", row?.let { CloudModel.templateToCloud(it) })
            }
            "customExercises" -> {
                val row = dao.customExercise(id)
                put("customExercises", row?.let { CloudModel.customExerciseToCloud(it) })
            }
            "waterEntries" -> {
                val row = dao.water(id)
                put("waterEntries", row?.let { CloudModel.waterToCloud(it) })
            }
            "dayGoals" -> {
                // docId is "yyyy-MM-dd|goalSyncId". One completion is merged into the day doc's
                // completedGoals map; a deleted completion removes its field instead.
                val day = id.substringBefore('|')
                val goalSyncId = id.substringAfter('|')
                val date = runCatching { LocalDate.parse(day) }.getOrNull() ?: return
                // The day starts at local midnight in the device's current zone, so the same date
                // string can pick different rows after a zone change.
                val dayStartMs = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
                // With no completion found, the field is deleted just as for a deleted entry.
                val completedAt = if (change.deleted) null
                else dao.completedAt(dayStartMs, goalSyncId)
                batch.set(
                    user().collection("days").document(day),
                    mapOf(
                        "completedGoals" to mapOf(goalSyncId to (completedAt ?: FieldValue.delete()))
                    ) + stamp,
                    SetOptions.merge()
                )
            }
            "days" -> {
                // Own steps for the day plus, for every own device listed, the phone it belongs to.
                val date = runCatching { LocalDate.parse(id) }.getOrNull() ?: return
                val ownSteps = dao.ownSteps(date)
                // The current device is listed only when it has steps for that day.
                val ownDeviceIds = dao.ownPastDevicesOn(date) + listOfNotNull(deviceId.takeIf { ownSteps != null })
                if (ownDeviceIds.isEmpty()) return
                val phoneOf = mutableMapOf<String, String>()
                ownDeviceIds.forEach { phoneOf[it] = phoneId }
                val doc = mutableMapOf<String, Any>("phoneOf" to phoneOf, "updatedAt" to now)
                if (ownSteps != null) {
                    // Merge also merges nested maps, so other devices' entries in stepsByDevice
                    // are kept.
                    doc["stepsByDevice"] = mapOf(deviceId to ownSteps)
                }
                batch.set(user().collection("days").document(id), doc + stamp, SetOptions.merge())
            }
            "dayExtras" -> {
                val date = runCatching { LocalDate.parse(id) }.getOrNull() ?: return
                val snapshot = db.streakDayDao().snapshot(date)
                val streakDay = db.streakDayDao().streakDay(date)
                val extras = CloudModel.dayExtrasToCloud(snapshot, streakDay)
                // Skipping avoids creating a day document that holds only the server stamp.
                if (extras.isEmpty()) return
                // Merged into the day doc so fields written by other collections survive.
                batch.set(user().collection("days").document(id), extras + stamp, SetOptions.merge())
            }
        }
    }

    companion object {
        /**
         * Stays below Firestore's limit of 500 writes per batch.
         */
        private const val BATCH_SIZE = 400
        private const val DELETE_PENDING = 1L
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
