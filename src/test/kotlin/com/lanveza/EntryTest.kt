package com.lanveza

import android.app.ActivityThread
import dalvik.system.DexFile
import de.robv.android.xposed.XposedBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EntryTest {
    @Test fun probe() {
        val app = RuntimeEnvironment.getApplication()
        println("PKG " + app.packageName + " data " + app.applicationInfo.dataDir + " cache " + app.cacheDir)
        val lp = Messenger.start()
        println("DATA " + lp.appInfo.dataDir + " exists cache " + java.io.File(lp.appInfo.dataDir, "cache").exists())
        println("LAUNCH " + app.packageManager.getLaunchIntentForPackage(app.packageName))
        println("ARCHIVE " + (ActivityThread.currentActivityThread().systemContext as android.content.Context).packageManager.getPackageArchiveInfo(Messenger.apk, 0)?.versionName)
        println("VERSION " + com.lanveza.core.MessengerVersion.versionName + " " + com.lanveza.core.MessengerVersion.ids)
        println("DEX " + DexFile(Messenger.apk).entries().toList())
        XposedBridge.hookedMethods().forEach { println("HOOK " + it.declaringClass.name + "#" + it.name) }
    }
}
