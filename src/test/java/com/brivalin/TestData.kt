package com.brivalin

import android.os.Looper
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

/** Set-up shared by the tests: the stand-ins' records in a fresh data folder, and the main looper run. */
object TestData {
    /** A new data folder holding these files (path in the folder to text), made the stand-ins' folder. */
    fun folder(vararg files: Pair<String, String>): File {
        // Robolectric, the host here, creates none of the manifest's content providers: Picasso's hands it its context
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val dir = Files.createTempDirectory("brivalin").toFile()
        for ((name, text) in files) File(dir, name).apply { parentFile!!.mkdirs(); writeText(text) }
        System.setProperty("brivalin.data.dir", dir.path)
        return dir
    }

    /** The auth.json of a reseller who starts signed in. */
    fun signedIn(uid: String = "u1", phone: String = "+923001112223", name: String = "Sam Lee") =
        "auth.json" to """{"$phone": {"uid": "$uid", "displayName": "$name", "signedIn": true}}"""

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds: work from other threads (OkHttp) lands there. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }
}
