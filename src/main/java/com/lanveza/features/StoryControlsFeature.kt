package com.lanveza.features

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.util.Log
import com.lanveza.core.Preferences
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.lang.reflect.Field

/*
 * Story auto-swipe control.
 *
 * MontageProgressIndicatorView owns a ValueAnimator and an AnimatorListenerAdapter
 * that advances to the next story card when the progress animation ends. While
 * the preference is enabled, every non-abstract method of the view (except onDraw)
 * is hooked and the listener is removed from the animator, so the story no longer
 * advances on its own.
 */
object StoryControlsFeature {

    private const val TAG = "LanveZa-Stories"
    private const val VIEW = "com.facebook.messaging.montage.viewer.progressindicator.MontageProgressIndicatorView"

    fun init(lpparam: XC_LoadPackage.LoadPackageParam) {
        try {
            val cls = XposedHelpers.findClassIfExists(VIEW, lpparam.classLoader)
            if (cls == null) {
                Log.e(TAG, "MontageProgressIndicatorView not found")
                return
            }

            // Takes the first declared field whose type is exactly ValueAnimator, not a subclass;
            // isAccessible lets get() read it even when it is not public.
            val animField = cls.declaredFields.firstOrNull {
                it.type == ValueAnimator::class.java
            }?.apply { isAccessible = true }
            val listenerField = cls.declaredFields.firstOrNull {
                it.type == AnimatorListenerAdapter::class.java
            }?.apply { isAccessible = true }

            // Both fields are needed to find and remove the listener, so if either is missing no
            // method is hooked and stories advance as usual.
            if (animField == null || listenerField == null) {
                Log.e(TAG, "progress animator/listener fields not found")
                return
            }

            val hook = object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    // The preference is read on every call, so toggling it applies from the next
                    // hooked call; a listener removed earlier is never put back.
                    if (!Preferences.isStoryAutoSwipeDisabled) return

                    // Resolve target: the hooked instance, or for static methods the first argument of the view's type.
                    val view = param.thisObject ?: param.args.firstOrNull { it != null && cls.isInstance(it) } ?: return
                    detach(view, animField, listenerField)
                }
            }

            var hooked = 0
            cls.declaredMethods.forEach { m ->
                if (!java.lang.reflect.Modifier.isAbstract(m.modifiers) && m.name != "onDraw") {
                    XposedBridge.hookMethod(m, hook)
                    hooked++
                }
            }
            Log.d(TAG, "Story auto-swipe control hooked $hooked methods")
        } catch (t: Throwable) {
            Log.e(TAG, "Error in StoryControlsFeature", t)
        }
    }

    private fun detach(view: Any, animField: Field, listenerField: Field) {
        // A field that is still null or of another type is skipped here; a later hooked call tries
        // again.
        val animator = animField.get(view) as? ValueAnimator ?: return
        val listener = listenerField.get(view) as? Animator.AnimatorListener ?: return
        // Removal happens only while the listener is still registered, so repeated calls from
        // other hooked methods do nothing and log once per removal.
        if (animator.listeners?.contains(listener) == true) {
            animator.removeListener(listener)
            Log.d(TAG, ">>> Story auto-advance disabled for this card <<<")
        }
    }
}
