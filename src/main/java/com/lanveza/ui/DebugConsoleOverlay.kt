package com.lanveza.ui

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.lanveza.core.DebugLog
import com.lanveza.core.Watcher
import com.alretra.shared.ui.SettingsKit

/**
 * A live list of Messenger's door and MQTT calls over the top of the screen, so the content types
 * of seen and typing can be read off while using Messenger below it (for MessengerVersion.IDS).
 */
object DebugConsoleOverlay {
    private const val TAG = "lanveza_console"

    fun show(context: Context) {
        val decor = (context as Activity).window.decorView as FrameLayout
        // One console at a time: the settings can be opened again while it is up.
        if (decor.findViewWithTag<View>(TAG) != null) return
        val lines = TextView(context).apply {
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTextColor(SettingsKit.TEXT)
        }
        val scroll = ScrollView(context).apply { addView(lines) }
        val panel = FrameLayout(context).apply {
            tag = TAG
            setBackgroundColor(0xE6101014.toInt())
            setPadding(SettingsKit.dp(context, 12), SettingsKit.dp(context, 8), SettingsKit.dp(context, 12), SettingsKit.dp(context, 8))
        }
        val close = TextView(context).apply {
            text = "Close"
            textSize = 14f
            setTextColor(SettingsKit.Tone.INFO.color)
            setPadding(SettingsKit.dp(context, 12), 0, 0, SettingsKit.dp(context, 6))
            setOnClickListener {
                decor.removeView(panel)
                DebugLog.capturing = false
            }
        }
        val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        col.addView(LinearLayout(context).apply {
            addView(TextView(context).apply {
                text = "Debug Console"
                textSize = 14f
                setTextColor(SettingsKit.SECONDARY)
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(close)
        })
        col.addView(scroll)
        panel.addView(col)
        // The top part only, so the chat and its composer below stay usable while watching.
        decor.addView(panel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            SettingsKit.dp(context, 280), Gravity.TOP).apply { topMargin = SettingsKit.dp(context, 24) })
        DebugLog.capturing = true

        val handler = Handler(Looper.getMainLooper())
        val tick = object : Runnable {
            override fun run() {
                // Stops once the console is closed.
                if (panel.parent == null) return
                val text = (Watcher.recent() + "── calls ──" + DebugLog.lines()).joinToString("\n")
                if (lines.text.toString() != text) {
                    lines.text = text
                    scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
                }
                handler.postDelayed(this, 500)
            }
        }
        tick.run()
    }
}
