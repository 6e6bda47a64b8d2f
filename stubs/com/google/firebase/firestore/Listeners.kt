// Stand-in for the Cloud Firestore SDK (not served by the registries here): the snapshot listener
// interfaces and the SDK's exception. Listeners are called on the main thread, once at once with the
// current state and again after each change.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException

fun interface EventListener<in T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(detailMessage: String, val code: Code) : FirebaseException(detailMessage) {
    enum class Code { NOT_FOUND, PERMISSION_DENIED }
}
