// Stand-in for Cloud Firestore's snapshots (com.google.firebase:firebase-firestore): copies of
// what the in-memory store of MemoryServer.kt held when read. Nothing is ever pending or cached.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val fields: Map<String, Any?>?,
) {
    val id: String get() = reference.id

    /** Null when the document does not exist. Whole numbers read back as Long. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields as Map<String, Any>?

    val metadata: SnapshotMetadata get() = SnapshotMetadata.SERVER

    fun exists(): Boolean = fields != null

    /**
     * Reads only a top-level key; a dotted name is not followed into nested maps, as Firestore's
     * get follows it.
     */
    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = get(field) as String?

    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()

    fun getBoolean(field: String): Boolean? = get(field) as Boolean?

    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?

    override fun equals(other: Any?): Boolean =
        other is DocumentSnapshot && other.reference.path == reference.path && other.fields == fields

    override fun hashCode(): Int = reference.path.hashCode() * 31 + fields.hashCode()
}

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields)

class QuerySnapshot internal constructor(
    val documents: List<QueryDocumentSnapshot>,
    /** What changed since the listener's previous snapshot; every document on the first one. */
    val documentChanges: List<DocumentChange>,
) {
    val isEmpty: Boolean get() = documents.isEmpty()
}

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}

class SnapshotMetadata private constructor() {
    val isFromCache: Boolean get() = false

    fun hasPendingWrites(): Boolean = false

    internal companion object {
        val SERVER = SnapshotMetadata()
    }
}
