package com.alretra.shared.ui

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.LinearLayout

// SKELETON: to be filled in
object SettingsKit {
    enum class Tone { OK, WARN, INFO }

    class Hero(val view: View) {
        fun setStatus(text: String, tone: Tone, animating: Boolean): Unit = TODO()
    }

    class Tile(val view: View) {
        fun update(value: String, word: String, tone: Tone, animating: Boolean): Unit = TODO()
    }

    fun dp(context: Context, v: Int): Int = TODO()
    fun hero(context: Context, title: String, subtitle: String, animate: Boolean): Hero = TODO()
    fun tile(context: Context, glyph: Glyph, label: String): Tile = TODO()
    fun tileRow(context: Context, parent: LinearLayout, tiles: List<Tile>): Unit = TODO()
    fun banner(context: Context, parent: LinearLayout, title: String, text: String, tone: Tone): Unit = TODO()
    fun section(context: Context, parent: LinearLayout, title: String): LinearLayout = TODO()
    fun switchRow(context: Context, parent: LinearLayout, title: String, description: String,
                  checked: Boolean, glyph: Glyph, onChange: (Boolean) -> Unit): Unit = TODO()
    fun actionRow(context: Context, parent: LinearLayout, title: String, description: String,
                  glyph: Glyph, onClick: () -> Unit): Unit = TODO()
    fun confirm(context: Context, title: String, message: String, onConfirm: () -> Unit): Unit = TODO()
    fun button(context: Context, text: String, primary: Boolean, onClick: () -> Unit): View = TODO()
    fun show(context: Context, header: View, build: (LinearLayout, Dialog) -> Unit): Dialog = TODO()
}
