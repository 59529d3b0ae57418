package com.lanveza.features

import android.content.pm.PackageInfo
import android.os.Parcel
import android.util.Log
import com.lanveza.core.Preferences
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage

/*
 * Version spoof (debug): while on, Messenger asking the package manager about itself is told it
 * is version [SPOOFED]. MessengerVersion reads the archive instead, so the command ids stay right.
 */
object SpoofVersionFeature {
    private const val TAG = "LanveZa-Spoof"
    const val SPOOFED = "999.0.0.99.999"

    fun init(lpparam: XC_LoadPackage.LoadPackageParam) {
        try {
            val hook = object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    if (!Preferences.isSpoofVersionEnabled || param.args[0] != lpparam.packageName) return
                    val info = param.result as? PackageInfo ?: return
                    // A copy: the package manager may cache the object it returned, and the real
                    // name must come back once the switch is off.
                    val p = Parcel.obtain()
                    try {
                        info.writeToParcel(p, 0)
                        p.setDataPosition(0)
                        param.result = PackageInfo.CREATOR.createFromParcel(p).apply { versionName = SPOOFED }
                    } finally {
                        p.recycle()
                    }
                }
            }
            // The concrete manager behind every Context; each overload asked by package name.
            XposedHelpers.findClass("android.app.ApplicationPackageManager", null).declaredMethods
                .filter { it.name == "getPackageInfo" && it.parameterTypes.firstOrNull() == String::class.java }
                .forEach { XposedBridge.hookMethod(it, hook) }
        } catch (t: Throwable) {
            Log.e(TAG, "Error installing version spoof", t)
        }
    }
}
