package com.obdero.fitnessapp.cloud

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.PersistentCacheSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Firestore wiring: provides the instance with its local store switched to
 * [PersistentCacheSettings].
 *
 * App-lifetime singleton with one exception: [clear] tears it down with
 * terminate → clearPersistence, and the next access creates a fresh instance.
 */
object CloudStore {

    @Volatile private var instance: FirebaseFirestore? = null
    private var clearing = false

    val firestore: FirebaseFirestore
        get() = instance ?: synchronized(this) {
            while (clearing) (this as Object).wait()
            instance ?: FirebaseFirestore.getInstance().also { db ->
                db.firestoreSettings = FirebaseFirestoreSettings.Builder()
                    .setLocalCacheSettings(PersistentCacheSettings.newBuilder().build())
                    .build()
                instance = db
            }
        }

    /**
     * Drops the synced local mirror, then hands out a FRESH instance on next use.
     */
    suspend fun clear() {
        // Detach under the lock, but await outside it, because a suspending call cannot run inside
        // synchronized.
        val db = synchronized(this) {
            val current = instance
            instance = null
            clearing = true
            current
        } ?: FirebaseFirestore.getInstance()
        // Awaited off the main thread, which a reader may be holding while it waits in the getter.
        withContext(Dispatchers.IO) {
            try {
                db.terminate().await()
                // Firestore only allows clearPersistence on a terminated instance, so this must
                // follow terminate.
                db.clearPersistence().await()
            } finally {
                synchronized(this@CloudStore) {
                    clearing = false
                    (this@CloudStore as Object).notifyAll()
                }
            }
        }
    }
}
