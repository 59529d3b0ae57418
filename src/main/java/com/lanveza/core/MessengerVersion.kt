package com.lanveza.core

import android.content.Context
import android.util.Log
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage

/**
 * Per-version command ids for the two blocked Messenger calls.
 *
 * Ids are only valid for one Messenger *major* build, so we resolve the major from
 * the installed package and look it up. An unknown major leaves the id unresolved
 * (blocking is skipped) instead of blocking on a wrong id.
 */
object MessengerVersion {
    private const val TAG = "LanveZa"

    data class Ids(val seen: Int, val typing: Int)

    // major -> ids. Add a line after capturing from that build's Debug Console.
    private val IDS: Map<Int, Ids> = mapOf(
        582 to Ids(seen = 88, typing = 96),
        587 to Ids(seen = 88, typing = 96),
        588 to Ids(seen = 92, typing = 100),
    )

    @Volatile var versionName: String? = null; private set
    @Volatile var ids: Ids? = null; private set
    @Volatile private var resolved = false

    fun byMajor(major: Int): Ids? = IDS[major]

    @Synchronized
    fun resolve(lpparam: XC_LoadPackage.LoadPackageParam): Ids? {
        // The flag is set before the read, so a failed read is never retried and later calls
        // return the same null ids.
        if (resolved) return ids
        resolved = true
        try {
            val ctx = XposedHelpers.callMethod(
                XposedHelpers.callStaticMethod(
                    XposedHelpers.findClass("android.app.ActivityThread", null),
                    "currentActivityThread",
                ),
                "getSystemContext",
            ) as Context
            // The version name is read from the APK file at sourceDir. An unparseable archive
            // yields null.
            versionName = ctx.packageManager
                .getPackageArchiveInfo(lpparam.appInfo.sourceDir, 0)?.versionName
        } catch (t: Throwable) {
            Log.e(TAG, "Could not read Messenger version", t)
        }
        ids = versionName?.substringBefore('.')?.toIntOrNull()?.let { byMajor(it) }
        if (ids == null) Log.w(
            TAG,
            "Messenger $versionName: no known command ids; No Seen / No Typing disabled. " +
                "Capture ids with the Debug Console and add them to MessengerVersion.IDS."
        )
        return ids
    }
}
