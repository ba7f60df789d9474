/*
 * Commits the given Firestore write batch and suspends until done; a failed commit throws from
 * await.
 */
package com.obdero.fitnessapp.sync

import com.google.firebase.firestore.WriteBatch

import kotlinx.coroutines.tasks.await

internal suspend fun SyncEngine.deleteCloudLockedCommit(batch: WriteBatch) {
    batch.commit().await()
}
