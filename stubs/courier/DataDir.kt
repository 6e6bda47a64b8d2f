// Part of the stand-ins of stubs/ (Firestore, Firebase Auth, Storage, Functions and the courier; the real services
// aren't served here): the data folder they keep their state in, named by the system property
// brivalin.data.dir (unset: one empty temporary folder for the run).
package courier

import java.io.File
import java.nio.file.Files

object DataDir {
    private val temp by lazy { Files.createTempDirectory("brivalin-data").toFile() }

    fun current(): File = System.getProperty("brivalin.data.dir")?.let { File(it) } ?: temp
}

/** One value per value of brivalin.data.dir: a new folder makes a fresh value from it. */
class PerDataDir<T>(private val make: (File) -> T) {
    private var dir: File? = null
    private var value: T? = null

    @Synchronized
    fun get(): T {
        val d = DataDir.current()
        if (d != dir || value == null) {
            value = make(d)
            dir = d
        }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}
