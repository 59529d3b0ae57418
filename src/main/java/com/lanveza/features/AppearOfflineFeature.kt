/*
 * Installs a before-hook on each setForeground method that takes a primitive boolean first, found
 * in the MQTT client wrapper class and in any class DexKit reports as implementing the wrapper's
 * interface that declares setForeground. The hook reads the preference on every call, so toggling
 * it changes behaviour without re-hooking. If the wrapper class is missing, installation stops
 * after a log line, and any error thrown during lookup or hooking is caught and logged.
 */
package com.lanveza.features

import android.util.Log
import com.lanveza.core.NativeLoader
import com.lanveza.core.Preferences
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File
import org.luckypray.dexkit.DexKitBridge

// Blocks the foreground/active presence signal (XplatNativeClientWrapper.setForeground(true))
// by forcing the argument to false.
object AppearOfflineFeature {
    private const val TAG = "LanveZa-Offline"

    fun init(lpparam: XC_LoadPackage.LoadPackageParam) {
        val hook = object : XC_MethodHook() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                if (!Preferences.isAppearOfflineEnabled) return
                // getOrNull avoids an index error on a call with no arguments, and only a literal
                // true is rewritten, so a false call passes through unchanged and writes no log
                // line.
                if (param.args.getOrNull(0) == true) {
                    param.args[0] = false
                    Log.d(TAG, ">>> BLOCKED foreground presence (appear offline) via ${param.thisObject?.javaClass?.simpleName} <<<")
                }
            }
        }

        try {
            val wrapperClass = XposedHelpers.findClassIfExists(
                "com.facebook.mqtt.service.XplatNativeClientWrapper", lpparam.classLoader
            ) ?: run {
                Log.e(TAG, "XplatNativeClientWrapper not found")
                return
            }

            // Find every class that implements the wrapper interface declaring setForeground
            // via DexKit and hook their setForeground as well.
            val contractInterface = wrapperClass.interfaces.firstOrNull { iface ->
                iface.declaredMethods.any { it.name == "setForeground" }
            }

            // The set starts with the wrapper itself, so it is hooked even when no interface
            // qualifies; a name DexKit returns again collapses into the existing entry.
            val targets = mutableSetOf(wrapperClass.name)
            if (contractInterface != null) {
                // DexKit's native library has to be loaded before DexKitBridge.create is called,
                // which is why the DexKit scan runs only when an interface was found.
                NativeLoader.load("dexkit", File(lpparam.appInfo.dataDir, "cache"))
                // use closes the bridge after the scan; only class names leave the block, and they
                // are resolved later through the app's class loader.
                DexKitBridge.create(lpparam.appInfo.sourceDir).use { bridge ->
                    bridge.findClass {
                        matcher { addInterface(contractInterface.name) }
                    }.forEach { targets.add(it.name) }
                }
            }

            var count = 0
            for (className in targets) {
                // Names that DexKit reports but the class loader cannot resolve are skipped
                // instead of ending the loop.
                val clazz = XposedHelpers.findClassIfExists(className, lpparam.classLoader) ?: continue
                // The hook rewrites args[0] as a boolean, so only overloads whose first parameter
                // is primitive boolean are hooked; a boxed Boolean overload is not.
                clazz.declaredMethods.filter {
                    it.name == "setForeground" &&
                        it.parameterTypes.firstOrNull() == Boolean::class.javaPrimitiveType
                }.forEach {
                    XposedBridge.hookMethod(it, hook)
                    count++
                }
            }
            Log.d(TAG, "AppearOffline hooked $count setForeground method(s) in ${targets.size} classes")
        } catch (t: Throwable) {
            Log.e(TAG, "Error in AppearOfflineFeature", t)
        }
    }
}
