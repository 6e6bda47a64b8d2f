// Stand-in for the Cloud Firestore SDK (not served by the registries here): FirebaseFirestore and the
// in-memory document store behind it, with its starting documents, atomic commits and the snapshot
// listeners that commits wake.
//
// Starting documents: <brivalin.data.dir>/firestore.json, read the first time the store is used for
// that folder. It is one JSON object mapping each document's path to its fields, sub-collections
// included:
//   {"users/u1": {"first_name": "Ada", "new_order": 1},
//    "users/u1/shared/c1": {"time_stamp": {"_timestamp": 1700000000000}},
//    "catalog/c1": {"title": "Kurtas", "price_min": 950.0, "images": {"a": "https://..."}}}
// Numbers without a fraction or exponent load as Long, others as Double; objects load as maps and
// arrays as lists; an object whose only key is "_timestamp" is a Timestamp given in epoch
// milliseconds. When the property names another folder, the next use starts afresh from that
// folder; writes are kept in memory only.
//
// Listeners run on the main thread, after the write call has returned. A write holding
// FieldValue.serverTimestamp() reaches them twice, as the SDK's local write and then its
// confirmation: first with that field null (matching no filter on it, ordered after every time),
// then with the commit's time (a MODIFIED change).
//
// Security rules: the system property brivalin.firestore.denied lists paths, comma-separated, whose
// reads (gets and listeners, documents under them included) are refused with PERMISSION_DENIED, as
// the service refuses a read its rules don't allow or that can't reach it. It is read at each call.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Timestamp
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File

class FirebaseFirestore private constructor(dataDir: File) {

    internal val store = Store(dataDir)

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath.trim('/'))

    fun batch(): WriteBatch = WriteBatch(this)

    /** Runs [updateFunction] on the main thread, then applies its writes together. */
    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> {
        val source = TaskCompletionSource<TResult>()
        Store.post {
            try {
                val transaction = Transaction(this)
                val result = updateFunction.apply(transaction)
                store.commit(transaction.ops)
                source.setResult(result)
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    internal companion object {
        private val current = courier.PerDataDir { FirebaseFirestore(it) }

        /** The store for the current value of the `brivalin.data.dir` system property. */
        fun instance(): FirebaseFirestore = current.get()
    }
}

/** One write of a commit: a merging set, an update of field paths, or a delete. */
internal sealed class Op(val path: String) {
    class Set(path: String, val data: Map<String, Any?>) : Op(path)
    class Update(path: String, val fields: List<Pair<String, Any?>>) : Op(path)
    class Delete(path: String) : Op(path)
}

/** A server time stamp written but not yet "acknowledged": it reads as null and sorts after every Timestamp. */
internal class PendingTimestamp(val value: Timestamp)

/** A snapshot listener; [check] delivers the current state when it differs from the last one delivered. */
internal abstract class Watch(private val store: Store) : ListenerRegistration {
    @Volatile var removed = false
    abstract fun check()
    override fun remove() {
        removed = true
        synchronized(store) { store.watches.remove(this) }
    }
}

internal class Store(dir: File) {
    private val docs: HashMap<String, HashMap<String, Any?>> = load(dir)
    val watches = ArrayList<Watch>()

    @Synchronized
    fun read(path: String): HashMap<String, Any?>? = docs[path]?.let { Values.copy(it, false) }

    /** The documents directly in the collection at [collectionPath], as (path, fields) pairs. */
    @Synchronized
    fun list(collectionPath: String): List<Pair<String, HashMap<String, Any?>>> {
        val prefix = "$collectionPath/"
        return docs.filter { (path, _) -> path.startsWith(prefix) && path.indexOf('/', prefix.length) < 0 }
            .map { (path, fields) -> path to Values.copy(fields, false) }
    }

    /** Applies [ops] all together or not at all; listeners hear of it on the main thread afterwards. */
    fun commit(ops: List<Op>) {
        val stamp = Timestamp.now()
        var pending = false
        val written: Set<String>
        synchronized(this) {
            val work = LinkedHashMap<String, HashMap<String, Any?>?>()
            for (op in ops) {
                val before = if (work.containsKey(op.path)) work[op.path] else docs[op.path]?.let { Values.copy(it, false) }
                work[op.path] = when (op) {
                    is Op.Delete -> null
                    is Op.Set -> (before ?: HashMap()).also { doc ->
                        for ((key, value) in op.data) pending = write(doc, key, value, true, stamp) || pending
                    }
                    is Op.Update -> (before ?: throw FirebaseFirestoreException(
                        "No document to update: ${op.path}", FirebaseFirestoreException.Code.NOT_FOUND)).also { doc ->
                        for ((fieldPath, value) in op.fields) {
                            val names = fieldPath.split('.')
                            var map: HashMap<String, Any?> = doc
                            for (name in names.dropLast(1)) {
                                @Suppress("UNCHECKED_CAST")
                                map = map[name] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { map[name] = it }
                            }
                            pending = write(map, names.last(), value, false, stamp) || pending
                        }
                    }
                }
            }
            for ((path, doc) in work) if (doc == null) docs.remove(path) else docs[path] = doc
            written = work.keys
        }
        post { fire() }
        // The server's time stamp is "confirmed" a moment later, as a second change.
        if (pending) post {
            synchronized(this) { for (path in written) docs[path]?.let { resolve(it) } }
            fire()
        }
    }

    /** The refusal of a read of [path], when brivalin.firestore.denied covers it; else null. */
    fun denied(path: String): FirebaseFirestoreException? =
        System.getProperty("brivalin.firestore.denied").orEmpty().split(',').map { it.trim().trim('/') }
            .firstOrNull { it.isNotEmpty() && (path == it || path.startsWith("$it/")) }
            ?.let { FirebaseFirestoreException("PERMISSION_DENIED: Missing or insufficient permissions.", FirebaseFirestoreException.Code.PERMISSION_DENIED) }

    fun watch(watch: Watch) {
        synchronized(this) { watches.add(watch) }
        post { if (!watch.removed) watch.check() }
    }

    private fun fire() {
        for (watch in synchronized(this) { watches.toList() }) if (!watch.removed) watch.check()
    }

    /** Writes [value] (a plain value, a map, or a FieldValue) under [key]; true if it left a pending time stamp. */
    private fun write(target: HashMap<String, Any?>, key: String, value: Any?, merge: Boolean, stamp: Timestamp): Boolean {
        when (value) {
            is FieldValue.Delete -> target.remove(key)
            is FieldValue.ServerStamp -> {
                target[key] = PendingTimestamp(stamp)
                return true
            }
            is FieldValue.Increment -> {
                val old = target[key]
                target[key] = when {
                    old is Long && value.by is Long -> old + value.by
                    old is Number -> old.toDouble() + value.by.toDouble()
                    else -> value.by
                }
            }
            is FieldValue.ArrayUnion -> target[key] = ArrayList((target[key] as? List<*>).orEmpty()).apply {
                for (element in value.elements) if (none { Values.eq(it, element) }) add(element)
            }
            is FieldValue.ArrayRemove -> target[key] = (target[key] as? List<*>).orEmpty()
                .filterTo(ArrayList()) { old -> value.elements.none { Values.eq(old, it) } }
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                val map = (if (merge) target[key] as? HashMap<String, Any?> else null) ?: HashMap()
                var pending = false
                for ((k, v) in value) pending = write(map, k as String, v, merge, stamp) || pending
                target[key] = map
                return pending
            }
            else -> target[key] = value
        }
        return false
    }

    private fun resolve(map: HashMap<String, Any?>) {
        for (entry in map.entries) {
            val value = entry.value
            if (value is PendingTimestamp) entry.setValue(value.value)
            @Suppress("UNCHECKED_CAST")
            if (value is HashMap<*, *>) resolve(value as HashMap<String, Any?>)
        }
    }

    companion object {
        fun post(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }

        private fun load(dir: File): HashMap<String, HashMap<String, Any?>> {
            val docs = HashMap<String, HashMap<String, Any?>>()
            val file = File(dir, "firestore.json")
            if (!file.isFile) return docs
            for ((path, fields) in JsonParser.parseString(file.readText()).asJsonObject.entrySet()) {
                @Suppress("UNCHECKED_CAST")
                docs[path.trim('/')] = fromJson(fields) as HashMap<String, Any?>
            }
            return docs
        }

        private fun fromJson(element: JsonElement): Any? = when {
            element.isJsonNull -> null
            element.isJsonArray -> element.asJsonArray.mapTo(ArrayList()) { fromJson(it) }
            element.isJsonObject -> element.asJsonObject.let { obj ->
                if (obj.size() == 1 && obj.has("_timestamp")) Timestamp(java.util.Date(obj["_timestamp"].asLong))
                else obj.entrySet().associateTo(HashMap<String, Any?>()) { (k, v) -> k to fromJson(v) }
            }
            element.asJsonPrimitive.isBoolean -> element.asBoolean
            element.asJsonPrimitive.isNumber -> element.asString.let { s ->
                if (s.any { it == '.' || it == 'e' || it == 'E' }) s.toDouble() else s.toLong()
            }
            else -> element.asString
        }
    }
}
