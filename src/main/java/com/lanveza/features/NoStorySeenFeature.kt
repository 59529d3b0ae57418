/*
 * Finds the story mark-read handler with DexKit and widens the search to every class implementing
 * the interface that declares a two-parameter method of the same name. It then hooks the concrete
 * method in each class so the call returns before its body whenever the preference is on. The
 * bridge lives only inside one use block that yields reflected Method objects, and hooking happens
 * after the bridge is closed. The time taken by the search and hooking is logged, and any error is
 * caught and logged.
 */
package com.lanveza.features

import android.os.SystemClock
import android.util.Log
import com.lanveza.core.NativeLoader
import com.lanveza.core.Preferences
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File
import java.lang.reflect.Modifier
import org.luckypray.dexkit.DexKitBridge

/**
 * Blocks the "seen" status for stories. The mark-read handler (MontageCard, boolean)V that uses
 * the MontageMsysMarkReadHandler string is located with DexKit, together with every class
 * implementing the same interface; all of them are hooked and skipped by returning null.
 */
object NoStorySeenFeature {
    private const val TAG = "LanveZa"
    private const val ANCHOR = "MontageMsysMarkReadHandler"
    private const val MONTAGE_CARD = "com.facebook.messaging.montage.model.MontageCard"

    fun init(lpparam: XC_LoadPackage.LoadPackageParam) {
        try {
            val start = SystemClock.elapsedRealtime()

            // The native library is loaded first because DexKitBridge.create depends on it.
            NativeLoader.load("dexkit", File(lpparam.appInfo.dataDir, "cache"))
            // The use block evaluates to the list of methods to hook; a return inside it leaves
            // init entirely, so nothing gets hooked.
            val methods = DexKitBridge.create(lpparam.appInfo.sourceDir).use { bridge ->
                val base = bridge.findMethod {
                    matcher {
                        paramTypes(MONTAGE_CARD, "boolean")
                        returnType = "void"
                        usingStrings(ANCHOR)
                    }
                }.singleOrNull() ?: run {
                    Log.e(TAG, "NoStorySeen: mark-read handler not found")
                    return
                }

                // Resolve the interface shared by every handler variant, then fetch the
                // matching (MontageCard, boolean) method across all implementors.
                val handlerClass = base.getClassInstance(lpparam.classLoader)
                // The first interface declaring a two-parameter method with the handler's name is
                // chosen; if none qualifies, only the handler's own class is searched.
                val iface = handlerClass.interfaces.firstOrNull { i ->
                    i.declaredMethods.any { it.name == base.name && it.parameterTypes.size == 2 }
                }

                val classNames = if (iface == null) {
                    listOf(base.className)
                } else {
                    bridge.findClass { matcher { addInterface(iface.name) } }.map { it.name }
                }
                // Class.forName with initialize false loads each class without running static
                // initializers. mapNotNull drops classes with no concrete match, and firstOrNull
                // keeps at most one method per class. The first parameter is compared by name
                // because only MONTAGE_CARD is known here as a string.
                classNames.mapNotNull { className ->
                    val clazz = Class.forName(className, false, lpparam.classLoader)
                    clazz.declaredMethods.firstOrNull {
                        it.name == base.name &&
                            !Modifier.isAbstract(it.modifiers) &&
                            it.parameterTypes.size == 2 &&
                            it.parameterTypes[0].name == MONTAGE_CARD
                    }
                }
            }

            methods.forEach { method ->
                XposedBridge.hookMethod(method, object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        if (!Preferences.isNoStorySeenEnabled) return
                        Log.d(
                            TAG,
                            ">>> BLOCKED STORY SEEN (${method.declaringClass.simpleName}.${method.name}) <<<",
                        )
                        // Setting the result in a before-hook skips the original body, and null is
                        // the only value a void method can return.
                        param.result = null
                    }
                })
            }

            // The hook count can be lower than the number of implementors, because classes without
            // a concrete matching method were dropped.
            Log.d(
                TAG,
                "NoStorySeenFeature: hooked ${methods.size} handlers " +
                    "(${methods.joinToString { it.declaringClass.simpleName }}) in " +
                    "${SystemClock.elapsedRealtime() - start} ms",
            )
        } catch (t: Throwable) {
            Log.e(TAG, "Error initializing NoStorySeenFeature", t)
        }
    }
}
