package com.lanveza

import android.app.Activity
import android.app.Application
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import com.alretra.shared.ui.GhostBadge
import com.alretra.shared.ui.SettingsKit
import com.lanveza.core.GhostHooks
import com.lanveza.core.NativeLoader
import com.lanveza.core.Preferences
import com.lanveza.features.AppearOfflineFeature
import com.lanveza.features.CleanLinksFeature
import com.lanveza.features.MessageLoggerFeature
import com.lanveza.features.NoStorySeenFeature
import com.lanveza.features.SpoofVersionFeature
import com.lanveza.features.StoryControlsFeature
import com.lanveza.features.StoryDownloadFeature
import com.lanveza.ui.SettingsDialog
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.IXposedHookZygoteInit
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage

/** The module's entry, named in assets/xposed_init. */
class MainHook : IXposedHookZygoteInit, IXposedHookLoadPackage {

    override fun initZygote(startupParam: IXposedHookZygoteInit.StartupParam) {
        NativeLoader.modulePath = startupParam.modulePath
    }

    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        if (lpparam.packageName != MESSENGER) return
        XposedHelpers.findAndHookMethod(Application::class.java, "onCreate", object : XC_MethodHook() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                if (started) return
                started = true
                Preferences.init(param.thisObject as Application)
                start(lpparam)
            }
        })
        // The way into the settings: a badge on each of Messenger's screens.
        XposedHelpers.findAndHookMethod(Activity::class.java, "onResume", object : XC_MethodHook() {
            override fun afterHookedMethod(param: MethodHookParam) {
                addBadge(param.thisObject as Activity)
            }
        })
    }

    private fun start(lpparam: XC_LoadPackage.LoadPackageParam) {
        for ((name, init) in listOf<Pair<String, (XC_LoadPackage.LoadPackageParam) -> Unit>>(
            "GhostHooks" to GhostHooks::init,
            "AppearOffline" to AppearOfflineFeature::init,
            "CleanLinks" to CleanLinksFeature::init,
            "NoStorySeen" to NoStorySeenFeature::init,
            "StoryControls" to StoryControlsFeature::init,
            "StoryDownload" to StoryDownloadFeature::init,
            "MessageLogger" to MessageLoggerFeature::init,
            "SpoofVersion" to SpoofVersionFeature::init,
        )) {
            // One failing part leaves the others working.
            try { init(lpparam) } catch (t: Throwable) { Log.e(TAG, "$name init", t) }
        }
    }

    private fun addBadge(activity: Activity) {
        val decor = activity.window?.decorView as? FrameLayout ?: return
        if (decor.findViewWithTag<GhostBadge>(BADGE_TAG) != null) return
        val size = SettingsKit.dp(activity, 44)
        decor.addView(GhostBadge(activity).apply {
            tag = BADGE_TAG
            contentDescription = "LanveZa settings"
            setOnClickListener { SettingsDialog.show(activity) }
        }, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply {
            bottomMargin = SettingsKit.dp(activity, 96); rightMargin = SettingsKit.dp(activity, 12)
        })
    }

    companion object {
        private const val TAG = "LanveZa"
        const val MESSENGER = "com.facebook.orca"
        private const val BADGE_TAG = "lanveza_badge"
        @Volatile private var started = false
    }
}
