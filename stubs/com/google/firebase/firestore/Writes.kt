// Stand-in for the Cloud Firestore SDK (not served by the registries here): WriteBatch and Transaction
// (writes gathered, then applied together), SetOptions.merge() and the FieldValue sentinels
// (delete, serverTimestamp, increment, arrayUnion, arrayRemove). A set with merge() merges nested maps
// into the stored ones; an update takes dotted field paths ("items.<id>.rating") into nested maps and
// fails with NOT_FOUND when the document does not exist.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val ops = ArrayList<Op>()

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): WriteBatch = apply { ops.add(setOp(documentRef, data, options)) }

    fun delete(documentRef: DocumentReference): WriteBatch = apply { ops.add(Op.Delete(documentRef.path)) }

    fun commit(): Task<Void> = commit(firestore, ops.toList())

    internal companion object {
        @Suppress("UNUSED_PARAMETER") // merge() is the only option there is
        fun setOp(documentRef: DocumentReference, data: Any, options: SetOptions): Op {
            @Suppress("UNCHECKED_CAST")
            return Op.Set(documentRef.path, Values.normalize(data) as Map<String, Any?>)
        }

        fun updateOp(documentRef: DocumentReference, field: String, value: Any?, more: Array<out Any?>): Op {
            val fields = listOf(field to Values.normalize(value)) +
                (more.indices step 2).map { more[it] as String to Values.normalize(more[it + 1]) }
            return Op.Update(documentRef.path, fields)
        }

        fun commit(firestore: FirebaseFirestore, ops: List<Op>): Task<Void> {
            val source = TaskCompletionSource<Void>()
            try {
                firestore.store.commit(ops)
                source.setResult(null)
            } catch (e: Exception) {
                source.setException(e)
            }
            return source.task
        }
    }
}

class Transaction internal constructor(private val firestore: FirebaseFirestore) {
    internal val ops = ArrayList<Op>()

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult?
    }

    operator fun get(documentRef: DocumentReference): DocumentSnapshot =
        DocumentSnapshot(documentRef.path, firestore.store.read(documentRef.path))

    fun update(documentRef: DocumentReference, field: String, value: Any?, vararg moreFieldsAndValues: Any?): Transaction =
        apply { ops.add(WriteBatch.updateOp(documentRef, field, value, moreFieldsAndValues)) }
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

sealed class FieldValue {
    internal object Delete : FieldValue()
    internal object ServerStamp : FieldValue()
    internal class Increment(val by: Number) : FieldValue()
    internal class ArrayUnion(val elements: List<Any?>) : FieldValue()
    internal class ArrayRemove(val elements: List<Any?>) : FieldValue()

    companion object {
        @JvmStatic
        fun delete(): FieldValue = Delete

        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerStamp

        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)

        @JvmStatic
        fun increment(l: Double): FieldValue = Increment(l)

        @JvmStatic
        fun arrayUnion(vararg elements: Any): FieldValue = ArrayUnion(elements.map { Values.normalize(it) })

        @JvmStatic
        fun arrayRemove(vararg elements: Any): FieldValue = ArrayRemove(elements.map { Values.normalize(it) })
    }
}
