// Stand-in for Cloud Functions for Firebase (com.google.firebase.functions) as the app calls it; the real SDK
// and the app's deployed back end aren't served here. Callables are computed by backend.Callables.
package com.google.firebase.functions

import backend.Callables
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String) = HttpsCallableReference(name)

    companion object {
        private val instance = FirebaseFunctions()
        @JvmStatic fun getInstance(): FirebaseFunctions = instance
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    /** Runs the callable; a failure of the back end reaches the caller as a FirebaseFunctionsException. */
    fun call(data: Any?): Task<HttpsCallableResult> = Callables.call(name, data).continueWithTask { t ->
        when (val e = t.exception) {
            null -> Tasks.forResult(HttpsCallableResult(t.result))
            is FirebaseFunctionsException -> Tasks.forException(e)
            else -> Tasks.forException(FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, e.toString()))
        }
    }
}

class HttpsCallableResult internal constructor(val data: Any?)

class FirebaseFunctionsException(message: String, val code: Code, val details: Any? = null) : FirebaseException(message) {
    enum class Code { INVALID_ARGUMENT, NOT_FOUND, INTERNAL }
}
