/*
 * Rewrites URLs before the host app uses them: the string passed to either WebView.loadUrl
 * overload and the data URI of intents passed to Activity.startActivityForResult or
 * ContextWrapper.startActivity. Both hooks go through clean(), which returns null when the
 * preference is off or when LinkCleaner leaves the URL unchanged. A null result makes each hook
 * return without touching the call, so only a changed URL is written back.
 */
package com.lanveza.features

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import com.lanveza.core.LinkCleaner
import com.lanveza.core.Preferences
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage

object CleanLinksFeature {
    private const val TAG = "LanveZa-Links"

    fun init(lpparam: XC_LoadPackage.LoadPackageParam) {
        try {
            val urlHook = object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    // A null or non-string first argument makes the cast yield null, and the call
                    // runs with its original argument.
                    val url = param.args[0] as? String ?: return
                    val cleaned = clean(url) ?: return
                    param.args[0] = cleaned
                }
            }
            // In-app browser: URLs loaded into a WebView.
            XposedHelpers.findAndHookMethod(WebView::class.java, "loadUrl", String::class.java, urlHook)
            // The overload with extra headers is hooked separately, because findAndHookMethod
            // matches one exact parameter list.
            XposedHelpers.findAndHookMethod(
                WebView::class.java, "loadUrl", String::class.java, Map::class.java, urlHook
            )

            // Outbound intents, e.g. taps handed off to the system browser.
            val intentHook = object : XC_MethodHook() {
                override fun beforeHookedMethod(param: MethodHookParam) {
                    val intent = param.args[0] as? Intent ?: return
                    val url = intent.dataString ?: return
                    val cleaned = clean(url) ?: return
                    // setDataAndType is used because setData clears the intent's MIME type;
                    // passing intent.type back keeps the type that was set.
                    intent.setDataAndType(Uri.parse(cleaned), intent.type)
                }
            }
            // In the framework Activity.startActivity ends up in startActivityForResult with a
            // Bundle, while the ContextWrapper hook covers launches made from contexts that are
            // not activities.
            XposedHelpers.findAndHookMethod(
                Activity::class.java, "startActivityForResult",
                Intent::class.java, Int::class.javaPrimitiveType, Bundle::class.java, intentHook
            )
            XposedHelpers.findAndHookMethod(
                ContextWrapper::class.java, "startActivity", Intent::class.java, intentHook
            )

            Log.d(TAG, "Link cleaning hooks installed")
        } catch (t: Throwable) {
            Log.e(TAG, "Error installing link cleaning", t)
        }
    }

    private fun clean(url: String): String? {
        if (!Preferences.isCleanLinksEnabled) return null
        val result = LinkCleaner.clean(url)
        // For example, a URL with nothing to strip comes back equal and yields null, so callers
        // skip the rewrite and only real changes are logged.
        if (result == url) return null
        Log.d(TAG, "Cleaned link: $url -> $result")
        return result
    }
}
