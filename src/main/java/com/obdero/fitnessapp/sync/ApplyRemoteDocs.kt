package com.obdero.fitnessapp.sync

import android.util.Log

import com.google.firebase.firestore.QueryDocumentSnapshot

import kotlinx.coroutines.sync.withLock

/** One at a time, off the snapshot callback thread. */
internal suspend fun SyncEngine.applyRemoteDocs(
    collection: String,
    docs: List<QueryDocumentSnapshot>
) {
    runCatching {
        mutex.withLock {
            // A disabled engine drops the batch, but this still counts as success.
            if (disabled) return@withLock
            // Read the provisional window once per batch.
            val provisional = provisionalUntil()
            applyLocked(collection, docs, provisional)
        }
    }.onSuccess {
        // Runs after the mutex is released; skipped when applying failed.
        onRemoteDataApplied()
    }.onFailure { e ->
        Log.w("SyncEngine", "Applying $collection failed", e)
    }
}
