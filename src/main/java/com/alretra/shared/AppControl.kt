package com.alretra.shared

import android.content.Context
import android.content.Intent
import android.os.Process
import java.io.File

/**
 * Cross-app housekeeping actions shared by every module's Settings.
 */
object AppControl {

    /** Relaunch the host app cleanly (clears all in-memory hook state). */
    fun restart(context: Context) {
        // Without a launch intent there is nothing to relaunch, so the process is left running.
        val intent: Intent = context.packageManager
            .getLaunchIntentForPackage(context.packageName) ?: return
        // The restart-task intent clears the existing task, so the launch activity comes back as
        // its root.
        context.startActivity(Intent.makeRestartActivityTask(intent.component))
        // The start is queued before the process kills itself, so the activity comes up in a new
        // process.
        Process.killProcess(Process.myPid())
    }

    /** Wipe the app cache (excluding the LSPatch/loader store). Returns bytes freed. */
    fun clearCache(context: Context): Long {
        var freed = 0L
        context.cacheDir.listFiles()?.forEach { f ->
            if (f.name == "lspatch") return@forEach
            // Size is read before deleting, because nothing is left to measure afterwards.
            freed += sizeOf(f)
            f.deleteRecursively()
        }
        return freed
    }

    /**
     * Clear persisted entries in [prefsName] for which [isLearned] is true.
     */
    fun resetLearnedData(context: Context, prefsName: String, isLearned: (String) -> Boolean) {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val ed = prefs.edit()
        // Only keys matching isLearned are removed. The write is batched and reaches disk
        // asynchronously.
        prefs.all.keys.filter(isLearned).forEach { ed.remove(it) }
        ed.apply()
    }

    /**
     * A directory whose listing returns null counts as 0 bytes.
     */
    private fun sizeOf(f: File): Long =
        if (f.isDirectory) f.listFiles()?.sumOf { sizeOf(it) } ?: 0L else f.length()
}
