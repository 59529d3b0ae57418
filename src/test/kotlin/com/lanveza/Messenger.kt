package com.lanveza

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.lanveza.core.Preferences
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host in tests: starts the module inside the stand-in Messenger as LSPosed does. */
object Messenger {
    const val PACKAGE = "com.facebook.orca"
    val apk: String = System.getProperty("messenger.apk")
    private val loader = Messenger::class.java.classLoader
    private var started: XC_LoadPackage.LoadPackageParam? = null

    /** Once per JVM the whole start-up (entry, Application.onCreate, MQTT install); later only Preferences. */
    fun start(versionName: String = "588.0.0.1"): XC_LoadPackage.LoadPackageParam {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric gives each test a new package manager: the archive and the launcher again
        // (under the test app's own package name, which AppControl.restart asks for).
        val main = ComponentName(app, "com.facebook.orca.MainActivity")
        shadowOf(app.packageManager).apply {
            setPackageArchiveInfo(apk, PackageInfo().also { it.packageName = PACKAGE; it.versionName = versionName })
            addActivityIfNotPresent(main)
            addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        started?.let { Preferences.init(app); return it }
        val entry = Class.forName(File("src/main/assets/xposed_init").readText().trim(), true, loader)
            .getDeclaredConstructor().newInstance()
        (entry as IXposedHookZygoteInit).initZygote(IXposedHookZygoteInit.StartupParam().apply {
            modulePath = File(File(apk).parentFile, "classes").path
        })
        app.cacheDir // creates dataDir/cache, where NativeLoader may extract libraries
        val lp = XC_LoadPackage.LoadPackageParam().apply {
            packageName = PACKAGE
            classLoader = loader
            appInfo = ApplicationInfo(app.applicationInfo).apply { sourceDir = apk; packageName = PACKAGE }
        }
        (entry as IXposedHookLoadPackage).handleLoadPackage(lp)
        XposedBridge.callHooked(Application::class.java.getDeclaredMethod("onCreate"), app)
        // GhostHooks installs the MQTT hooks on its worker; the DexKit-found client comes last.
        val publish = Class.forName("com.facebook.mqtt.service.MqttLiteClient", false, loader)
            .getDeclaredMethod("publish", String::class.java, String::class.java)
        val until = System.currentTimeMillis() + 10_000
        while (publish !in XposedBridge.hookedMethods() && System.currentTimeMillis() < until) Thread.sleep(50)
        started = lp
        return lp
    }

    /** Plays Messenger calling the declared method [name] of [cls] with as many parameters as [args]. */
    fun call(cls: String, name: String, thisObject: Any?, vararg args: Any?): Any? {
        val m = Class.forName(cls, true, loader).declaredMethods.first { it.name == name && it.parameterCount == args.size }
        return XposedBridge.callHooked(m, thisObject, *args)
    }
}
