package com.lanveza.core

import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

/**
 * Loads a JNI library. We first try the regular library path. If that fails we
 * extract the .so for the first supported ABI (in Build.SUPPORTED_ABIS order) found
 * in the module APK ourselves and System.load() it.
 */
object NativeLoader {
    private const val TAG = "LanveZa"
    @Volatile private var loaded = false

    /** Absolute path of the installed module APK. */
    @Volatile var modulePath: String? = null

    @Synchronized
    @Throws(IOException::class)
    fun load(name: String, cacheDir: File?) {
        // A library loads at most once per process through this object, whatever name is passed
        // later.
        if (loaded) return
        try {
            System.loadLibrary(name)
            loaded = true
            return
        } catch (e: UnsatisfiedLinkError) {
            Log.d(TAG, "loadLibrary($name) failed, trying module APK extraction")
        }
        // Extraction needs both modulePath and cacheDir. Without either, this throws
        // UnsatisfiedLinkError.
        val apk = modulePath
            ?: throw UnsatisfiedLinkError("lib$name.so not on library path and module path unknown")
        if (cacheDir == null) throw UnsatisfiedLinkError("no cache dir to extract lib$name.so")

        ZipFile(apk).use { zip ->
            for (abi in Build.SUPPORTED_ABIS) {
                val entry = zip.getEntry("lib/$abi/lib$name.so") ?: continue
                // Keyed on apk lastModified + abi so an updated module never reuses a stale .so.
                val out = File(cacheDir, "lanveza-$name-${File(apk).lastModified()}-$abi.so")
                // The cached file is reused only when its length matches the entry size. An
                // unknown entry size (-1) always re-extracts.
                if (out.exists() && out.length() == entry.size) {
                    System.load(out.absolutePath)
                    loaded = true
                    return
                }
                // Writing to a temp file and renaming it means a partial copy never appears under
                // the final name.
                val tmp = File(cacheDir, "${out.name}.tmp")
                zip.getInputStream(entry).use { input ->
                    FileOutputStream(tmp).use { input.copyTo(it) }
                }
                tmp.renameTo(out)
                System.load(out.absolutePath)
                loaded = true
                return
            }
            throw UnsatisfiedLinkError(
                "lib$name.so not found in module APK for ${Build.SUPPORTED_ABIS.joinToString()}"
            )
        }
    }
}
