package com.lanveza.features

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.lanveza.core.Preferences
import com.alretra.shared.MediaSaver
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.lang.reflect.Method

/*
 * Download the story being viewed.
 *
 * MontageViewerFragment has a zero-arg `-> MontageCard` getter for the story on
 * screen. When the fragment's view is created we drop a small download button onto
 * it; tapping it resolves the current card and saves it via MediaSaver.
 */
object StoryDownloadFeature {

    private const val TAG = "LanveZa-Download"
    private const val FRAGMENT = "com.facebook.messaging.montage.viewer.MontageViewerFragment"
    private const val CARD = "com.facebook.messaging.montage.model.MontageCard"
    private const val BUTTON_TAG = "mz_story_download"

    fun init(lpparam: XC_LoadPackage.LoadPackageParam) {
        try {
            val fragment = XposedHelpers.findClassIfExists(FRAGMENT, lpparam.classLoader)
            if (fragment == null) {
                Log.e(TAG, "MontageViewerFragment not found")
                return
            }

            // Current-card getter: zero-arg, returns com.facebook.messaging.montage.model.MontageCard.
            val currentCard = fragment.declaredMethods.firstOrNull {
                it.parameterTypes.isEmpty() &&
                it.returnType.name == CARD &&
                !java.lang.reflect.Modifier.isStatic(it.modifiers)
            } ?: run { Log.e(TAG, "current-card getter not found"); return }
            currentCard.isAccessible = true

            // The after-hook runs once the fragment has built its view; args[0] is the view passed
            // to onViewCreated.
            XposedHelpers.findAndHookMethod(fragment, "onViewCreated", View::class.java, Bundle::class.java, object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    if (!Preferences.isStoryDownloadEnabled) return
                    val root = param.args[0] as? View ?: return
                    val frag = param.thisObject ?: return
                    addButton(root, frag, currentCard)
                }
            })
            Log.d(TAG, "Story download hooked (getter ${currentCard.name})")
        } catch (t: Throwable) {
            Log.e(TAG, "Error in StoryDownloadFeature", t)
        }
    }

    private fun addButton(fragmentView: View, fragment: Any, currentCard: Method) {
        val host = fragmentView as? ViewGroup ?: return
        // The tag keeps a second onViewCreated call on the same view from adding another button;
        // the lookup covers the root too, where the button goes when the host isn't a FrameLayout.
        if ((if (host is FrameLayout) host else host.rootView).findViewWithTag<View>(BUTTON_TAG) != null) return // already added
        val ctx = host.context

        val button = TextView(ctx).apply {
            tag = BUTTON_TAG
            text = "\u2B07" // download arrow
            textSize = 18f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            contentDescription = "Download story"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x66000000)
            }
            elevation = dp(ctx, 6).toFloat()
            // The card is resolved at tap time, so the button follows swipes to later cards
            // instead of the card shown when it was added.
            setOnClickListener { download(ctx, fragment, currentCard) }
        }
        // 44dp square; at density 2.0 that is 88px.
        val size = dp(ctx, 44)
        // The button uses FrameLayout.LayoutParams, so it goes only into a FrameLayout; with
        // neither host nor root being one, no button is added.
        val target: ViewGroup = if (host is FrameLayout) {
            host
        } else {
            // Fallback: attach to root as a floating overlay.
            host.rootView as? FrameLayout ?: return
        }
        target.addView(button, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END).apply {
            topMargin = dp(ctx, 140); rightMargin = dp(ctx, 14)
        })
        // An overlay on the root outlives the fragment's view, so drop it when that view detaches.
        if (target !== host) {
            host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) { target.removeView(button) }
            })
        }
    }

    private fun download(ctx: Context, fragment: Any, currentCard: Method) {
        try {
            // A null card shows a toast and nothing is passed to MediaSaver.
            val card = currentCard.invoke(fragment) ?: run { toast(ctx, "No story to download"); return }
            val saved = MediaSaver.save(ctx, "LanveZa", "Story", card)
            if (!saved) toast(ctx, "Couldn't find this story's media")
        } catch (t: Throwable) {
            Log.e(TAG, "Story download failed", t)
            toast(ctx, "Download failed")
        }
    }

    private fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    /**
     * The result is truncated; 14dp at density 2.625 is 36.75, giving 36px.
     */
    private fun dp(ctx: Context, v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), ctx.resources.displayMetrics).toInt()
}
