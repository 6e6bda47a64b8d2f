// Stand-in for the Cloud Firestore SDK (not served by the registries here): the snapshots that reads
// and listeners hand out — DocumentSnapshot, QueryDocumentSnapshot, QuerySnapshot, DocumentChange.
// A snapshot holds its own copy of the document's fields as they were when it was taken.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

open class DocumentSnapshot internal constructor(
    internal val path: String,
    /** The stored fields, pending time stamps included; null when the document does not exist. */
    internal val fields: HashMap<String, Any?>?,
) {
    val id: String get() = path.substringAfterLast('/')

    fun exists(): Boolean = fields != null

    /** The value at [field] (a dotted path reaches into maps), or null. */
    operator fun get(field: String): Any? = Values.at(fields, field).takeIf { it !== Values.MISSING }?.let { Values.copy(it, true) }

    fun getString(field: String): String? = get(field) as String?

    fun getDouble(field: String): Double? = (get(field) as Number?)?.toDouble()

    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?

    open fun <T> toObject(valueType: Class<T>): T? = fields?.let { Values.deserialize(Values.copy(it, true), valueType) }

    /** The fields as the app sees them, for telling whether a document changed. */
    internal fun view(): HashMap<String, Any?>? = fields?.let { Values.copy(it, true) }
}

/** A document of a query's result: it always exists. */
class QueryDocumentSnapshot internal constructor(path: String, fields: HashMap<String, Any?>) : DocumentSnapshot(path, fields) {
    override fun <T> toObject(valueType: Class<T>): T = super.toObject(valueType)!!
}

class QuerySnapshot internal constructor(
    private val docs: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>,
) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = ArrayList(docs)

    val isEmpty: Boolean get() = docs.isEmpty()

    fun size(): Int = docs.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = docs.iterator()

    internal companion object {
        /** The changes from [old] to [new]: removals first, then additions and modifications in result order. */
        fun changes(old: List<QueryDocumentSnapshot>, new: List<QueryDocumentSnapshot>): List<DocumentChange> {
            val before = old.associateBy { it.path }
            val after = new.map { it.path }.toSet()
            return old.filter { it.path !in after }.map { DocumentChange(DocumentChange.Type.REMOVED, it) } +
                new.mapNotNull { doc ->
                    val previous = before[doc.path]
                    when {
                        previous == null -> DocumentChange(DocumentChange.Type.ADDED, doc)
                        previous.view() != doc.view() -> DocumentChange(DocumentChange.Type.MODIFIED, doc)
                        else -> null
                    }
                }
        }
    }
}

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
