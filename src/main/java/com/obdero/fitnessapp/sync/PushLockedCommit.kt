package com.obdero.fitnessapp.sync

import com.google.firebase.firestore.WriteBatch

import kotlinx.coroutines.tasks.await

/** Commits a write batch and waits for the commit to finish. */
internal suspend fun SyncEngine.pushLockedCommit(batch: WriteBatch) {
    // Nothing is caught here, so a commit failure reaches the caller.
    batch.commit().await()
}
