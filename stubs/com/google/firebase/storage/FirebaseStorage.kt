// Stand-in for Firebase Cloud Storage (com.google.firebase.storage) as the app calls it; the real SDK isn't
// served here. An object at <path> is the file <brivalin.data.dir>/storage/<path>; its download URL is that
// file's file:// Uri.
package com.google.firebase.storage

import android.app.Activity
import android.app.ActivityThread
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import courier.DataDir
import java.io.File
import java.util.concurrent.Executor

class FirebaseStorage private constructor() {
    fun getReference(location: String) = StorageReference(location.trim('/'))

    companion object {
        // Each call makes a new instance, unlike the SDK, whose getInstance() returns one shared
        // instance for the default app.
        @JvmStatic fun getInstance() = FirebaseStorage()
    }
}

class StorageReference internal constructor(val path: String) {
    private val file get() = File(DataDir.current(), "storage/$path")

    /** Copies the content or file Uri into the object's file, reporting progress, on the main thread. */
    fun putFile(uri: Uri): UploadTask {
        val task = UploadTask()
        Handler(Looper.getMainLooper()).post { task.run(uri, file) }
        return task
    }

    val downloadUrl: Task<Uri>
        get() = file.let { if (it.isFile) Tasks.forResult(Uri.fromFile(it)) else Tasks.forException(notFound()) }

    fun delete(): Task<Void> = if (file.delete()) Tasks.forResult(null) else Tasks.forException(notFound())

    /**
     * Failures here are a plain FirebaseException, and an upload failure at the catch in run is
     * one too; the SDK instead gives a StorageException that carries an error code such as
     * object-not-found.
     */
    private fun notFound() = FirebaseException("Object does not exist at location: $path")
}

fun interface OnProgressListener<T> {
    fun onProgress(snapshot: T)
}

class UploadTask internal constructor() : Task<UploadTask.TaskSnapshot>() {
    class TaskSnapshot internal constructor(val bytesTransferred: Long, val totalByteCount: Long)

    private val canceller = CancellationTokenSource()
    private val source = TaskCompletionSource<TaskSnapshot>(canceller.token)
    private val task = source.task
    private val progress = ArrayList<OnProgressListener<in TaskSnapshot>>()

    internal fun run(uri: Uri, target: File) {
        if (task.isComplete || canceller.token.isCancellationRequested) return
        try {
            val bytes = if (uri.scheme == "file") File(uri.path!!).readBytes()
            else ActivityThread.currentApplication().contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            target.parentFile!!.mkdirs()
            target.outputStream().use { out ->
                var done = 0
                do {
                    val n = minOf(64 * 1024, bytes.size - done)
                    out.write(bytes, done, n)
                    done += n
                    val snapshot = TaskSnapshot(done.toLong(), bytes.size.toLong())
                    progress.forEach { it.onProgress(snapshot) }
                } while (done < bytes.size)
            }
            source.trySetResult(TaskSnapshot(bytes.size.toLong(), bytes.size.toLong()))
        } catch (e: Exception) {
            source.trySetException(FirebaseException("Upload of $uri failed: $e"))
        }
    }

    fun addOnProgressListener(listener: OnProgressListener<in TaskSnapshot>) = apply { progress += listener }

    /** Stops an upload that hasn't finished: the task is then cancelled and no file is written. */
    fun cancel(): Boolean {
        if (task.isComplete) return false
        canceller.cancel()
        return true
    }

    override fun isComplete() = task.isComplete
    override fun isSuccessful() = task.isSuccessful
    override fun isCanceled() = task.isCanceled
    override fun getResult(): TaskSnapshot? = task.result
    override fun <X : Throwable> getResult(type: Class<X>): TaskSnapshot? = task.getResult(type)
    override fun getException(): Exception? = task.exception
    override fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(listener) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(executor, listener) }
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in TaskSnapshot>) = apply { task.addOnSuccessListener(activity, listener) }
    override fun addOnFailureListener(listener: OnFailureListener) = apply { task.addOnFailureListener(listener) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener) = apply { task.addOnFailureListener(executor, listener) }
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) = apply { task.addOnFailureListener(activity, listener) }
}
