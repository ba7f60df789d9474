package com.obdero.fitnessapp.cloud

import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.PersistentCacheSettings
import kotlinx.coroutines.tasks.await

/**
 * Firestore wiring: provides the instance with its local store switched to
 * [PersistentCacheSettings].
 *
 * App-lifetime singleton with one exception: [clear] tears it down with
 * terminate → clearPersistence, and the next access creates a fresh instance.
 */
object CloudStore {

    @Volatile private var instance: FirebaseFirestore? = null

    val firestore: FirebaseFirestore
        get() = instance ?: synchronized(this) {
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
            current
        } ?: FirebaseFirestore.getInstance()
        db.terminate().await()
        // Firestore only allows clearPersistence on a terminated instance, so this must follow
        // terminate.
        db.clearPersistence().await()
    }
}
