// Stand-in for Firebase Authentication (com.google.firebase.auth), phone sign-in as the app calls it; the real
// SDK isn't served here. A code "sent" to a phone is logged with android.util.Log under the tag AuthStandIn:
//   "Verification code for <phone>: <6 digits>"
// Users (phone -> uid, name, photo) and the signed-in user are kept per value of the system property
// brivalin.data.dir, starting from <dir>/auth.json if there is one ("signedIn": true: that user starts signed in):
//   {"+923001112223": {"uid": "<uid>", "displayName": "Sam Lee", "signedIn": true}}
package com.google.firebase.auth

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.gson.JsonParser
import courier.PerDataDir
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random

internal class AuthState(dir: File) {
    val byPhone = HashMap<String, FirebaseUser>()
    val sent = HashMap<String, Pair<String, String>>() // verification id -> (phone, code)
    var current: FirebaseUser? = null

    init {
        val file = File(dir, "auth.json")
        if (file.isFile) for ((phone, v) in JsonParser.parseString(file.readText()).asJsonObject.entrySet()) {
            val o = v.asJsonObject
            byPhone[phone] = FirebaseUser(o.get("uid")?.asString ?: newUid(), phone).apply {
                displayName = o.get("displayName")?.takeUnless { it.isJsonNull }?.asString
                if (o.get("signedIn")?.asBoolean == true) { current = this; signedInAt = SystemClock.elapsedRealtime() }
            }
        }
    }

    /** The phone number a credential proves, or the failure the service gives. */
    fun verify(credential: PhoneAuthCredential): String {
        val (phone, code) = sent[credential.verificationId]
            ?: throw FirebaseAuthInvalidCredentialsException("The verification ID used to create the phone auth credential is invalid.")
        if (code != credential.smsCode) throw FirebaseAuthInvalidCredentialsException("The sms verification code used to create the phone auth credential is invalid.")
        sent.remove(credential.verificationId)
        return phone
    }

    companion object {
        private val states = PerDataDir { AuthState(it) }
        fun get(): AuthState = states.get()
        fun newUid(): String = (1..28).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(62)] }.joinToString("")
    }
}

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser? get() = AuthState.get().current
    val uid: String? get() = currentUser?.uid

    /**
     * The task is already complete when it is returned, whereas the SDK's task completes only
     * after a round trip to the service.
     */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> = try {
        val state = AuthState.get()
        val phone = state.verify(credential)
        val user = state.byPhone.getOrPut(phone) { FirebaseUser(AuthState.newUid(), phone) }
        user.signedInAt = SystemClock.elapsedRealtime()
        state.current = user
        Tasks.forResult(AuthResult(user))
    } catch (e: FirebaseException) {
        Tasks.forException(e)
    }

    fun signOut() {
        AuthState.get().current = null
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class FirebaseUser internal constructor(val uid: String, phoneNumber: String) {
    var phoneNumber: String? = phoneNumber
        private set
    var displayName: String? = null
        internal set
    var photoUrl: Uri? = null
        private set
    internal var signedInAt = 0L

    /**
     * The request is applied at once and a finished task is returned, whereas the SDK sends the
     * change to the service before its task completes.
     */
    fun updateProfile(request: UserProfileChangeRequest): Task<Void> {
        request.displayName?.let { displayName = it }
        request.photoUri?.let { photoUrl = it }
        return Tasks.forResult(null)
    }

    /** Needs a sign-in in the last 5 minutes; a number that belongs to another user is refused. */
    fun updatePhoneNumber(credential: PhoneAuthCredential): Task<Void> = try {
        val state = AuthState.get()
        if (SystemClock.elapsedRealtime() - signedInAt > 5 * 60_000L)
            throw FirebaseAuthRecentLoginRequiredException("This operation is sensitive and requires recent authentication.")
        val phone = state.verify(credential)
        val owner = state.byPhone[phone]
        if (owner != null && owner !== this) throw FirebaseAuthUserCollisionException("This phone number is already in use by another account.")
        state.byPhone.remove(phoneNumber)
        state.byPhone[phone] = this
        phoneNumber = phone
        Tasks.forResult(null)
    } catch (e: FirebaseException) {
        Tasks.forException(e)
    }
}

class UserProfileChangeRequest private constructor(val displayName: String?, val photoUri: Uri?) {
    class Builder {
        private var displayName: String? = null
        private var photoUri: Uri? = null
        fun setDisplayName(name: String?) = apply { displayName = name }
        fun setPhotoUri(uri: Uri?) = apply { photoUri = uri }
        fun build() = UserProfileChangeRequest(displayName, photoUri)
    }
}

class PhoneAuthCredential internal constructor(internal val verificationId: String, val smsCode: String)

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String, internal val activity: Activity?,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor() {
        private var phoneNumber = ""
        private var activity: Activity? = null
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null
        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }
        fun setTimeout(timeout: Long, unit: TimeUnit) = this // no automatic retrieval here, so nothing times out
        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { this.callbacks = callbacks }
        fun build() = PhoneAuthOptions(phoneNumber, activity, callbacks ?: throw NullPointerException("You must specify callbacks"))
    }

    companion object {
        /**
         * The auth argument is ignored, so verification always works on the state of the current
         * data folder, whereas the SDK ties the options to the FirebaseAuth instance passed in.
         */
        @JvmStatic fun newBuilder(auth: FirebaseAuth) = Builder()
    }
}

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        const val TAG = "AuthStandIn"

        /** "Sends" a random 6-digit code to an E.164 number (logged under [TAG]); the callbacks run on the main thread. */
        @JvmStatic fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val phone = options.phoneNumber
            val main = Handler(Looper.getMainLooper())
            if (!Regex("\\+[1-9][0-9]{6,14}").matches(phone)) {
                main.post { options.callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("The format of the phone number provided is incorrect.")) }
                return
            }
            val code = String.format("%06d", Random.nextInt(1_000_000))
            val verificationId = UUID.randomUUID().toString()
            AuthState.get().sent[verificationId] = phone to code
            Log.i(TAG, "Verification code for $phone: $code")
            main.post {
                if (options.activity?.isDestroyed != true) options.callbacks.onCodeSent(verificationId, ForceResendingToken())
            }
        }

        @JvmStatic fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}

open class FirebaseAuthException(message: String) : FirebaseException(message)
class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseAuthException(message)
class FirebaseAuthUserCollisionException(message: String) : FirebaseAuthException(message)
class FirebaseAuthRecentLoginRequiredException(message: String) : FirebaseAuthException(message)
