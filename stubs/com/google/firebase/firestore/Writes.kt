// Stand-in for Cloud Firestore's write batches and transactions (com.google.firebase:firebase-firestore):
// the writes are collected, then applied all at once to the in-memory store of MemoryServer.kt.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

class WriteBatch internal constructor() {
    private val writes = mutableListOf<Write>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions? = null) {
        writes += Write.set(documentRef.path, data, options)
    }

    fun delete(documentRef: DocumentReference) {
        writes += Write(documentRef.path, Write.Kind.DELETE, null)
    }

    /** Applies every write, or none when one fails. */
    fun commit(): Task<Void?> = task {
        // The batch stays usable: a second commit applies the same writes again, where Firestore
        // throws once a batch is committed.
        MemoryServer.commit(writes.toList())
        null
    }
}

/** Reads see the store as it is; the writes apply when the transaction's function returns. */
class Transaction internal constructor() {
    internal val writes = mutableListOf<Write>()

    /**
     * Reads are allowed after writes here, where Firestore fails the transaction.
     */
    fun get(documentRef: DocumentReference): DocumentSnapshot = MemoryServer.document(documentRef)

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions? = null) {
        writes += Write.set(documentRef.path, data, options)
    }

    /** Replaces the given top-level fields; the document must exist when the transaction commits. */
    fun update(documentRef: DocumentReference, data: Map<String, Any?>) {
        writes += Write(documentRef.path, Write.Kind.UPDATE, data)
    }

    fun delete(documentRef: DocumentReference) {
        writes += Write(documentRef.path, Write.Kind.DELETE, null)
    }

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }
}

internal class Write(val path: String, val kind: Kind, val data: Map<String, Any?>?) {
    enum class Kind { SET, MERGE, UPDATE, DELETE }

    companion object {
        fun set(path: String, data: Map<String, Any?>, options: SetOptions?) =
            Write(path, if (options == null) Kind.SET else Kind.MERGE, data)
    }
}
