// Stand-in for Cloud Firestore's references and queries (com.google.firebase:firebase-firestore):
// paths into the in-memory store of MemoryServer.kt; queries are evaluated on the stored data.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task

/**
 * The documents directly under [path] that pass every filter, ordered by document id, or first by
 * the field of a range filter as the server does, and cut to the limit.
 */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val rangeField: String? = null,
    private val max: Long? = null,
) {
    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = MemoryServer.stored(value, null)
        // Numbers must match in kind too: a stored 1L does not equal 1.0 here, while Firestore
        // treats them as equal.
        return where { it.containsKey(field) && it[field] == wanted }
    }

    fun whereArrayContains(field: String, value: Any?): Query {
        val wanted = MemoryServer.stored(value, null)
        return where { (it[field] as? List<*>)?.contains(wanted) == true }
    }

    fun whereGreaterThan(field: String, value: Any): Query {
        val bound = MemoryServer.stored(value, null)
        return Query(firestore, path, filters + { (MemoryServer.compare(it[field], bound) ?: 0) > 0 }, field, max)
    }

    fun limit(limit: Long): Query = Query(firestore, path, filters, rangeField, limit)

    fun get(): Task<QuerySnapshot> = task {
        select().let { docs -> QuerySnapshot(docs, docs.map { DocumentChange(DocumentChange.Type.ADDED, it) }) }
    }

    fun get(source: Source): Task<QuerySnapshot> = get()

    /** Called once with the current results, then after every write that changes them. */
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        MemoryServer.watch(firestore, ::select) { old, now ->
            val before = old?.associateBy { it.reference.path }.orEmpty()
            val after = now.associateBy { it.reference.path }
            val changes = old.orEmpty().filter { it.reference.path !in after }
                .map { DocumentChange(DocumentChange.Type.REMOVED, it) } +
                now.mapNotNull { doc ->
                    val was = before[doc.reference.path]
                    when {
                        was == null -> DocumentChange(DocumentChange.Type.ADDED, doc)
                        was != doc -> DocumentChange(DocumentChange.Type.MODIFIED, doc)
                        else -> null
                    }
                }
            listener.onEvent(QuerySnapshot(now, changes), null)
        }

    private fun where(test: (Map<String, Any?>) -> Boolean) = Query(firestore, path, filters + test, rangeField, max)

    private fun select(): List<QueryDocumentSnapshot> {
        var rows = MemoryServer.children(path).filter { (_, data) -> filters.all { it(data) } }
        rangeField?.let { f -> rows = rows.sortedWith { a, b -> MemoryServer.compare(a.second[f], b.second[f]) ?: 0 } }
        max?.let { rows = rows.take(it.toInt()) }
        return rows.map { (p, data) -> QueryDocumentSnapshot(DocumentReference(firestore, p), data) }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = task { MemoryServer.document(this) }

    fun get(source: Source): Task<DocumentSnapshot> = get()

    /** Replaces the document, or with [SetOptions.merge] merges [data] into it. */
    fun set(data: Map<String, Any?>, options: SetOptions? = null): Task<Void?> = task {
        MemoryServer.commit(listOf(Write.set(path, data, options)))
        null
    }

    /** Deleting a missing document succeeds. */
    fun delete(): Task<Void?> = task {
        MemoryServer.commit(listOf(Write(path, Write.Kind.DELETE, null)))
        null
    }

    /** Called once with the document as it is (exists() false when missing), then on every change. */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        MemoryServer.watch(firestore, { MemoryServer.document(this) }) { _, now -> listener.onEvent(now, null) }

    fun addSnapshotListener(
        metadataChanges: MetadataChanges,
        listener: EventListener<DocumentSnapshot>,
    ): ListenerRegistration = addSnapshotListener(listener)
}
