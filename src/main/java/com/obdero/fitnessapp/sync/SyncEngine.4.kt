package com.obdero.fitnessapp.sync

import android.content.Context
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Source
import com.obdero.fitnessapp.data.FitnessDatabase
import com.obdero.fitnessapp.data.OneOffJobs
import com.obdero.fitnessapp.data.SyncDao
import com.obdero.fitnessapp.data.SyncStateEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await

class SyncEngine(context: Context) {

    private val dao: SyncDao = FitnessDatabase.get(context).syncDao()

    /**
     * With SupervisorJob, one failed apply does not cancel the scope or later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listenerLock = Mutex()
    private var listeners: List<ListenerRegistration> = emptyList()

    // ---------- Pull ----------

    companion object {
        private val PULL_ORDER = listOf(
            "daily_logs",
            "workouts",
            "sets",
            "custom_foods",
            "saved_meals",
            "settings"
        )

        /** Cursors are stored as microseconds; 0 = pull everything. */
        private fun cursorKey(collection: String) = "pull:$collection"

        // Sub-microsecond nanoseconds are dropped, e.g. 1 s + 500_000_999 ns becomes 1_500_000.
        private fun Timestamp.toMicros(): Long = seconds * 1_000_000L + nanoseconds / 1_000

        // This reverses toMicros, e.g. 1_500_000 gives 1 s and 500_000_000 ns. A cursor of 0 gives
        // the epoch, so every document matches.
        private fun Long.toTimestamp(): Timestamp = Timestamp(this / 1_000_000L, (this % 1_000_000L * 1_000L).toInt())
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
                    scope.launch { applyListenedChanges(collection, docs) }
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

}
