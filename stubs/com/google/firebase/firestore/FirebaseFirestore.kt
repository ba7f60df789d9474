// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore), which no registry here
// serves. A small working in-memory store (MemoryServer.kt) plays the server; every instance that
// getInstance() hands out in this process reads and writes the same documents. Only the members
// the app calls are here. Calls the app awaits return real play-services Tasks, already complete.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseFirestore private constructor() {

    /** Accepted; the in-memory store has nothing to configure. */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch()

    /** Runs [updateFunction] with the store locked, then applies its writes all at once. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> =
        task { MemoryServer.transaction(updateFunction) }

    /** Detaches this instance's listeners; the next getInstance() hands out a fresh instance. */
    fun terminate(): Task<Void?> = task {
        // Only the listeners are detached, and this instance keeps using the shared store. In
        // Firestore, a terminated instance throws on any further use.
        MemoryServer.detach(this)
        synchronized(Companion) { if (instance === this) instance = null }
        null
    }

    /** Accepted: there is no local copy beside the store, so nothing is left to clear. */
    fun clearPersistence(): Task<Void?> = task { null }

    companion object {
        private var instance: FirebaseFirestore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore = instance ?: FirebaseFirestore().also { instance = it }
    }
}

class FirebaseFirestoreSettings private constructor() {
    class Builder {
        /** Accepted: the in-memory store has no local cache. */
        fun setLocalCacheSettings(settings: PersistentCacheSettings): Builder = this
        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings()
    }
}

class PersistentCacheSettings private constructor() {
    class Builder internal constructor() {
        fun build(): PersistentCacheSettings = PersistentCacheSettings()
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

/** Every read is answered by the store itself, so a source is accepted and changes nothing. */
enum class Source { SERVER }

/** Accepted: snapshots never wait on pending writes, so their metadata never changes alone. */
enum class MetadataChanges { INCLUDE }

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        /** Nested maps are merged field by field into the stored document. */
        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

/** Markers resolved when a write is applied: the write's commit time, or removal of the field. */
class FieldValue private constructor() {
    companion object {
        internal val SERVER_TIMESTAMP = FieldValue()
        internal val DELETE = FieldValue()

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP

        @JvmStatic
        fun delete(): FieldValue = DELETE
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/**
 * Carries no error code, unlike Firestore's exception, which has getCode(); here the kind of error
 * is only written at the front of the message.
 */
class FirebaseFirestoreException(message: String) : FirebaseException(message)

/** A Task already complete with [block]'s result, or failed with what it threw. */
internal inline fun <T> task(block: () -> T): Task<T> =
    try {
        /**
         * The block runs before this returns, so the Task is already complete, where Firestore's
         * Task completes later.
         */
        Tasks.forResult(block())
    } catch (e: Exception) {
        Tasks.forException(e)
    }
