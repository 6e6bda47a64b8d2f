// Stand-in for the Cloud Firestore SDK (not served by the registries here): Query, CollectionReference
// and DocumentReference — reads, writes and snapshot listeners on the in-memory store. Queries filter
// (equality, "in", and <= / >= ranges), order, start after a snapshot and limit; a document lacking an
// ordered-by field is left out, and ties are broken by document id.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.UUID

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Pair<String, (Any?) -> Boolean>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val after: DocumentSnapshot? = null,
    private val limit: Long? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filters: List<Pair<String, (Any?) -> Boolean>> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        after: DocumentSnapshot? = this.after,
        limit: Long? = this.limit,
    ) = Query(firestore, path, filters, orders, after, limit)

    private fun where(field: String, test: (Any?) -> Boolean) = copy(filters = filters + (field to test))

    fun whereEqualTo(field: String, value: Any?): Query = Values.normalize(value).let { v -> where(field) { Values.eq(it, v) } }

    /**
     * An empty list is accepted and matches no document, whereas the SDK throws
     * IllegalArgumentException for an empty 'in' array.
     */
    fun whereIn(field: String, values: List<Any?>): Query =
        values.map { Values.normalize(it) }.let { vs -> where(field) { value -> vs.any { Values.eq(value, it) } } }

    fun whereLessThanOrEqualTo(field: String, value: Any): Query =
        Values.normalize(value).let { v -> where(field) { Values.comparable(it, v) && Values.compare(it, v) <= 0 } }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query =
        Values.normalize(value).let { v -> where(field) { Values.comparable(it, v) && Values.compare(it, v) >= 0 } }

    /**
     * Nothing checks that the first ordering is on the field of a range filter, a rule the SDK
     * enforces by throwing.
     */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query = copy(orders = orders + (field to direction))

    fun startAfter(snapshot: DocumentSnapshot): Query = copy(after = snapshot)

    /**
     * A limit of 0 gives no documents, and a negative one fails inside take, whereas the SDK
     * rejects any limit that isn't positive.
     */
    fun limit(limit: Long): Query = copy(limit = limit)

    fun get(): Task<QuerySnapshot> {
        firestore.store.denied(path)?.let { return Tasks.forException(it) }
        val docs = run()
        return TaskCompletionSource<QuerySnapshot>().apply { setResult(QuerySnapshot(docs, QuerySnapshot.changes(emptyList(), docs))) }.task
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val watch = object : Watch(firestore.store) {
            var last: List<QueryDocumentSnapshot>? = null
            override fun check() {
                firestore.store.denied(path)?.let { remove(); listener.onEvent(null, it); return }
                val docs = run()
                val old = last
                if (old != null && old.map { it.path } == docs.map { it.path } &&
                    old.zip(docs).all { (a, b) -> a.view() == b.view() }) return
                last = docs
                listener.onEvent(QuerySnapshot(docs, QuerySnapshot.changes(old.orEmpty(), docs)), null)
            }
        }
        firestore.store.watch(watch)
        return watch
    }

    /** Orders two documents by the ordered-by fields, then by id in the direction of the last one. */
    private fun compare(a: DocumentSnapshot, b: DocumentSnapshot): Int {
        for ((field, direction) in orders) {
            val c = Values.compare(Values.at(a.fields, field), Values.at(b.fields, field))
            if (c != 0) return if (direction == Direction.DESCENDING) -c else c
        }
        val c = a.id.compareTo(b.id)
        return if (orders.lastOrNull()?.second == Direction.DESCENDING) -c else c
    }

    private fun run(): List<QueryDocumentSnapshot> {
        val docs = firestore.store.list(path).map { (docPath, fields) -> QueryDocumentSnapshot(docPath, fields) }
            .filter { doc -> filters.all { (field, test) -> test(Values.at(doc.fields, field)) } }
            .filter { doc -> orders.all { (field, _) -> Values.at(doc.fields, field) !== Values.MISSING } }
            .sortedWith { a, b -> compare(a, b) }
            .filter { doc -> after == null || compare(doc, after) > 0 }
        return if (limit != null) docs.take(limit.toInt()) else docs
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {

    /** A new document with an automatic id. */
    fun document(): DocumentReference = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(documentPath: String): DocumentReference {
        // A path with a slash, such as "a/b" under "users", is accepted and yields the collection
        // path "users/a/b", whereas the SDK throws when a document path has an odd number of
        // segments.
        require(documentPath.isNotEmpty()) { "Provided document path must not be empty." }
        return DocumentReference(firestore, "$path/${documentPath.trim('/')}")
    }
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, internal val path: String) {

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/${collectionPath.trim('/')}")

    fun get(): Task<DocumentSnapshot> = firestore.store.denied(path)?.let { Tasks.forException(it) } ?:
        TaskCompletionSource<DocumentSnapshot>().apply { setResult(DocumentSnapshot(path, firestore.store.read(path))) }.task

    fun set(data: Any, options: SetOptions): Task<Void> = commit(WriteBatch.setOp(this, data, options))

    fun update(data: Map<String, Any?>): Task<Void> = commit(Op.Update(path, data.map { (k, v) -> k to Values.normalize(v) }))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        commit(WriteBatch.updateOp(this, field, value, moreFieldsAndValues))

    fun delete(): Task<Void> = commit(Op.Delete(path))

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        val watch = object : Watch(firestore.store) {
            var last: DocumentSnapshot? = null
            override fun check() {
                firestore.store.denied(path)?.let { remove(); listener.onEvent(null, it); return }
                val snapshot = DocumentSnapshot(path, firestore.store.read(path))
                if (last != null && last!!.view() == snapshot.view()) return
                last = snapshot
                listener.onEvent(snapshot, null)
            }
        }
        firestore.store.watch(watch)
        return watch
    }

    private fun commit(op: Op): Task<Void> = WriteBatch.commit(firestore, listOf(op))
}
