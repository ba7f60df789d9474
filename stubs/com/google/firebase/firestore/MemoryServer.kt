// Stand-in for the Cloud Firestore server: the one in-memory document store of this process, shared
// by every FirebaseFirestore instance. Documents are kept by path; writes apply atomically with one
// commit time each (what FieldValue.serverTimestamp() becomes); snapshot listeners are called on the
// writing thread right after a write that changes what they watch, and once when attached.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object MemoryServer {
    private val docs = TreeMap<String, Map<String, Any?>>()
    private var lastCommitMicros = 0L
    private val watches = CopyOnWriteArrayList<Watch<*>>()
    private val delivering = ReentrantLock()

    @Volatile
    private var changed = false

    fun document(ref: DocumentReference): DocumentSnapshot =
        DocumentSnapshot(ref, synchronized(this) { docs[ref.path] })

    /** The documents directly in the collection at [path], by id. */
    fun children(path: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        val prefix = "$path/"
        docs.subMap(prefix, "$prefix\uffff").filterKeys { '/' !in it.substring(prefix.length) }.toList()
    }

    fun commit(writes: List<Write>) {
        synchronized(this) { apply(writes) }
        deliver()
    }

    fun <T> transaction(function: Transaction.Function<T>): T {
        val result = synchronized(this) {
            val tx = Transaction()
            // Runs the function once, on the calling thread, with the store locked. Firestore may
            // run it several times when documents change meanwhile.
            function.apply(tx).also { apply(tx.writes) }
        }
        deliver()
        return result
    }

    /** Checks every write first, so a failing one leaves the store untouched. */
    private fun apply(writes: List<Write>) {
        val micros = maxOf(System.currentTimeMillis() * 1000, lastCommitMicros + 1)
        val now = Timestamp(micros / 1_000_000, (micros % 1_000_000 * 1000).toInt())
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        for (w in writes) {
            val old = if (staged.containsKey(w.path)) staged[w.path] else docs[w.path]
            staged[w.path] = when (w.kind) {
                Write.Kind.DELETE -> null
                // A FieldValue.delete() marker is silently dropped here, where Firestore rejects
                // it in a set without merge.
                Write.Kind.SET -> merge(emptyMap(), w.data!!, now, deep = false)
                Write.Kind.MERGE -> merge(old.orEmpty(), w.data!!, now, deep = true)
                // Keys are whole field names here: a dotted key is not read as a nested field
                // path, as Firestore's update reads it.
                Write.Kind.UPDATE -> merge(
                    old ?: throw FirebaseFirestoreException("NOT_FOUND: no document to update: ${w.path}"),
                    w.data!!, now, deep = false,
                )
            }
        }
        lastCommitMicros = micros
        staged.forEach { (path, data) -> if (data == null) docs.remove(path) else docs[path] = data }
    }

    private fun merge(old: Map<String, Any?>, new: Map<*, *>, now: Timestamp, deep: Boolean): Map<String, Any?> {
        val out = LinkedHashMap(old)
        for ((key, value) in new) {
            key as String
            when {
                value === FieldValue.DELETE -> out.remove(key)
                deep && value is Map<*, *> ->
                    out[key] = merge((out[key] as? Map<*, *>)?.mapKeys { it.key as String }.orEmpty(), value, now, true)
                else -> out[key] = stored(value, now)
            }
        }
        return out
    }

    /** A value as the server keeps it: whole numbers as Long, decimals as Double, markers resolved. */
    fun stored(value: Any?, now: Timestamp?): Any? = when (value) {
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Map<*, *> -> merge(emptyMap(), value, now ?: Timestamp.now(), deep = false)
        is List<*> -> value.map { stored(it, now) }
        FieldValue.SERVER_TIMESTAMP -> now
        else -> value
    }

    /** Order of two values of one kind, null when they can't be compared. */
    fun compare(a: Any?, b: Any?): Int? = when {
        a is Long && b is Long -> a.compareTo(b)
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Timestamp && b is Timestamp -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        else -> null
    }

    fun <S> watch(owner: FirebaseFirestore, read: () -> S, emit: (old: S?, now: S) -> Unit): ListenerRegistration {
        val watch = Watch(owner, read, emit)
        watches += watch
        // The first snapshot reaches the listener on this thread before the registration is
        // returned. Firestore delivers it later, by default on the main thread.
        deliver()
        return ListenerRegistration { watch.removed = true; watches -= watch }
    }

    fun detach(owner: FirebaseFirestore) {
        watches.filter { it.owner === owner }.forEach { it.removed = true; watches -= it }
    }

    /**
     * Brings every listener up to date. A write made by a listener, or on another thread meanwhile,
     * sets [changed] again and is delivered by the loop that is already running, so each listener
     * sees its snapshots in order.
     */
    private fun deliver() {
        changed = true
        if (delivering.isHeldByCurrentThread) return
        delivering.withLock {
            while (changed) {
                changed = false
                watches.forEach { it.refresh() }
            }
        }
    }

    private class Watch<S>(val owner: FirebaseFirestore, val read: () -> S, val emit: (S?, S) -> Unit) {
        @Volatile
        var removed = false
        private var last: S? = null
        private var delivered = false

        fun refresh() {
            if (removed) return
            val now = read()
            if (delivered && now == last) return
            val old = last
            last = now
            delivered = true
            emit(old, now)
        }
    }
}
